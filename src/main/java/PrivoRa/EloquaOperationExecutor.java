/*
 * Runs the one operation named in the session's "operation" column. The three OAuth operations go
 * straight to their request steps. Every other operation first applies element parameters,
 * resolves a table id for elements whose name starts with customObjectPrefix, Form_ or Event_, and
 * decides whether the bulk API is used. Searches open a cursor, copy its rows into the session,
 * and may record an offset and a next-page token. Updates, deletes and REST inserts run a single
 * request step, while bulk inserts, including INSERT ... SELECT, are sent as JSON batches. Each
 * response row comes back through addResultRow, which fills resultRows and counts imported rows
 * for the result info and the affected-row count.
 */
package PrivoRa;

import java.sql.Types;
import java.util.HashMap;
import java.util.Vector;

/**
 * Runs the single operation named by the session's "operation" column. As a ResultListener it
 * also collects every response row into resultRows, which later feed the result info and the
 * affected-row count.
 */
public class EloquaOperationExecutor extends EloquaExportQuery implements Operation, ResultListener {

	/**
	 * Set only by readPagedResults, and only together with nextToken, from the row at position
	 * maxRows; when it stays empty no LastResultInfo row is written after a search.
	 */
	private String offset;
	private String nextToken;
	/**
	 * addResultRow appends each response's QueryResult in arrival order; storeResultInfo writes
	 * all of them and setAffectedRows reads only the first.
	 */
	private Vector resultRows = new Vector();
	/** The rows that the successful bulk imports of an INSERT ... SELECT took. */
	private int importedRows;
	/**
	 * While true, addResultRow skips its per-row commit; the bulk insert paths commit afterwards
	 * through uploadSelectResults or setAffectedRows.
	 */
	private boolean selectInsertMode = false;

	/**
	 * Method: executeOperation This method used to execute Eloqua operations
	 * 
	 * @param session
	 * @throws ServiceException
	 */
	@Override
	public void executeOperation(ExportSession session) throws ServiceException {
		startExport(session, false);
		String operation = this.session.getColumnValue("operation");
		if (StringUtils.isEmpty(operation))
			throw ServiceErrors.create("Operation", "No operation was specified for executeOperation.");
		// The OAuth operations skip applyElementParams, the table id lookup and the bulk checks
		// entirely.
		if (StringUtils.areEqual(operation, "GetOAuthAccessToken")) {
			session.executeRequestWith(new OAuthAccessTokenStep(), this.elementParams);
		} else if (StringUtils.areEqual(operation, "GetOAuthAuthorizationURL")) {
			session.executeRequestWith(new OAuthAuthorizationUrlStep(), this.elementParams);
		} else if (StringUtils.areEqual(operation, "RefreshOAuthAccessToken")) {
			session.executeRequestWith(new OAuthRefreshTokenStep(), this.elementParams);
		} else {
			applyElementParams(this.elementParams, true);
			if (operation.equals("CreateExportDefinition"))
				parseQuery(this.elementParams);
			// resolve table internal id
			String elementName = this.elementParams.get("elementName");
			boolean isDataCard = false;
			boolean isForm = false;
			if (!StringUtils.isEmpty(elementName)) {
				// Prefix checks compare lower-cased strings, so form_x and FORM_x both count as
				// forms; only these three kinds get a tableId.
				isDataCard = elementName.toLowerCase().startsWith(customObjectPrefix.toLowerCase());
				isForm = elementName.toLowerCase().startsWith("Form_".toLowerCase());
				boolean isEvent = elementName.toLowerCase().startsWith("Event_".toLowerCase());
				if (isDataCard || isForm || isEvent) {
					// set internal id for data cards, forms and events
					this.elementParams.set("tableId", this.lookupTableId(elementName));
				}

			}

			// use bulk api
			boolean useBulk = this.resolveBulkApiFlag(this.elementParams, elementName);
			// A select that is a bulk target fails here before any request is made when the bulk
			// API is off.
			if (!useBulk && this.query != null && TableColumns.isBulkTarget(this.query.getSelect()))
				throw ServiceErrors.create("Method",
						"The bulk operation is not supported in REST API. Set the UseBulkAPI property to True.");

			if (operation.equals("eloquaSearch")) {
				// Forms keep whatever depth they were given; other elements default to complete
				// when no depth is set.
				if (this.elementParams.get("depth") == null && !isForm)
					this.elementParams.set("depth", "complete");
				if (query.getTableExpression() != null && query.getTableExpression().hasJoin())
					throw new ServiceException("Method", "The keyword 'JOIN' is not supported.");
				populateRequestParams(this.elementParams, useBulk, elementName);
				// pick request step
				ResultCursor resultCursor = null;
				if (useBulk) {
					if (StringUtils.areEqual(elementName, "LeadScoringModel"))
						resultCursor = this.session.openCursor(new LeadScoringQuery(), this.elementParams);
					else
						resultCursor = this.session.openCursor(new BulkQueryStep(), this.elementParams);
				} else {
					if (StringUtils.areEqual(elementName, "ContactEmailSubscription"))
						resultCursor = this.session.openCursor(new EmailSubscriptionQueryStep(), this.elementParams);
					else
						resultCursor = this.session.openCursor(new RestQueryStep(), this.elementParams);
				}
				// get timeOut
				resultCursor.setTimeout((StringUtils.toInt(this.elementParams.get("BulkQueryTimeout"), 25) + 1) * 60);
				resultCursor.startWorkers(1);
				// pageSize is the row position at which readPagedResults looks for paging values;
				// it defaults to 1000.
				int maxRows = StringUtils.toInt(this.elementParams.get("pageSize"), 1000);
				this.readPagedResults(resultCursor, maxRows);
				resultCursor.close();
				// offset is non-empty only when the row at position maxRows carried both an offset
				// and a next token.
				if (!StringUtils.isEmpty(offset)) {
					try {
						ResultInfoStore resultInfo = connection.getResultInfoStore();
						resultInfo.createTable("LastResultInfo");
						// Two VARCHAR columns of length 255. The positions in columnMap must
						// match the order of rowData.
						Column[] columns = new Column[2];
						columns[0] = new Column("Offset", Types.VARCHAR, 255);
						columns[1] = new Column("NextToken", Types.VARCHAR, 255);
						resultInfo.setColumns(columns);
						RequestParams rowset = QueryCopier.createRowset();
						rowset.setNewRow(true);
						// add fields
						HashMap<String, Integer> columnMap = new HashMap<String, Integer>();
						Vector<String> rowData = new Vector<String>();
						int pos = 0;
						columnMap.put("Offset", pos++);
						columnMap.put("NextToken", pos++);
						rowData.add(offset);
						rowData.add(nextToken);
						rowset.setColumnMap(columnMap);
						rowset.setRowData(rowData);
						// create
						resultInfo.addRow("LastResultInfo", rowset);
					} catch (Exception ex) {
					}
				}
			} else if (operation.equals("eloquaUpdateRow")) {
				// UPDATE runs only through the REST steps, so the bulk API is rejected before any
				// column loading.
				if (useBulk)
					throw ServiceErrors.create("Method", "The operation '{0}' is not supported in Bulk API.", "UPDATE");
				loadColumns();
				populateUpdateParams(this.elementParams, useBulk);
				if (StringUtils.areEqual(elementName, "ContactEmailSubscription"))
					this.session.executeRequestWithOptions(new EmailSubscriptionUpdateStep(), this.elementParams, this);
				else
					this.session.executeRequestWithOptions(new UpdateRowStep(), this.elementParams, this);
			} else if (operation.equals("eloquaAppendRow")) {
				loadColumns();
				// A non-empty SELECT from criteriaBuilder marks an INSERT ... SELECT; an empty one
				// means an INSERT with literal field values.
				String statement = this.criteriaBuilder.getSelectSql(query.getSelect());
				if (!StringUtils.isEmpty(statement)) {
					// insert into select
					if (!useBulk)
						throw ServiceErrors.create("Method",
								"INSERT INTO SELECT queries are only supported when using the Bulk API.");
					else {
						// Data-card field mapping is resolved only for custom-object elements,
						// before any upload.
						if (isDataCard)
							applyDataCardsMapping(this.elementParams, elementName);
						// The flag must be set before uploading, because addResultRow checks it
						// for each batch response.
						selectInsertMode = true;
						uploadSelectResults(statement, this.elementParams);
					}
				} else {
					populateUpdateParams(this.elementParams, useBulk);
					if (useBulk) {
						if (isDataCard)
							applyDataCardsMapping(this.elementParams, elementName);
						selectInsertMode = true;
						uploadFieldRow(this.elementParams);
					} else {
						// A REST form insert sends the form's table id as its id.
						if (isForm)
							this.elementParams.set("id", this.elementParams.get("tableid"));
						this.session.executeRequestWithOptions(new InsertRowStep(), this.elementParams, this);
					}
				}
			} else if (operation.equals("eloquaDeleteRow")) {
				if (useBulk)
					throw ServiceErrors.create("Method", "The operation '{0}' is not supported in Bulk API.", "DELETE");
				this.session.executeRequestWithOptions(new DeleteRowStep(), this.elementParams, this);
			} else if (operation.equals("CreateExportDefinition") || operation.equals("GetExportDefinition")
					|| operation.equals("DeleteExport") || operation.equals("GetSyncLogs")) {
				if (!useBulk)
					throw ServiceErrors.create("BulkExport", "Bulk export failed: {0}",
							"Property UseBulkApi should be set to true");
				this.writeProperty(operation, "update");
				this.elementParams.set("isProcedure", "true");
				this.session.executeRequestWithOptions(new BulkQueryStep(), this.elementParams, this);
			} else if (operation.equalsIgnoreCase("SubscribeContacts")
					|| operation.equalsIgnoreCase("UnsubscribeContacts")) {
				if (!useBulk)
					throw ServiceErrors.create("BulkExport", "Bulk export failed: {0}",
							"Property UseBulkApi should be set to true");
				this.writeProperty(operation, "update");
				// Any other spelling of UnsubscribeContacts, which equalsIgnoreCase also matches,
				// sets unsubscribed.
				if (operation.equalsIgnoreCase("SubscribeContacts"))
					this.elementParams.set("actionStatus", "subscribed");
				else
					this.elementParams.set("actionStatus", "unsubscribed");
				this.elementParams.set("isProcedure", "true");
				// Replaces UploadData and the import field settings so that BulkImportStep sends
				// the contact ids.
				this.buildContactUploadData(this.elementParams);
				// goto bulk api
				this.session.executeRequestWithOptions(new BulkImportStep(), this.elementParams, this);
			} else if (operation.equalsIgnoreCase("ClearImportDefinitions")) {
				if (!useBulk)
					throw ServiceErrors.create("BulkExport", "Bulk export failed: {0}",
							"Property UseBulkApi should be set to true");
				this.elementParams.set("isProcedure", "true");
				this.writeProperty("ClearImportDefinitions", "update");
				// goto bulk api
				this.session.executeRequestWithOptions(new BulkImportStep(), this.elementParams, this);
			} else
				throw ServiceErrors.create("Operations", "The following operation is not supported: {0}", operation);
		}
	}

	/**
	 * Fetches the rows of the SELECT part, maps its columns onto import fields, and sends the rows
	 * to BulkImportStep in batches of the connection's batchsize, which defaults to 2000. With
	 * 4500 rows and the default batch size, three requests carry 2000, 2000 and 500 rows. An empty
	 * result returns before anything is sent, stored, counted or committed.
	 */
	private void uploadSelectResults(String statement, RequestParams elementParams) throws ServiceException {
		// rowset
		RequestParams[] rowset = this
				.fetchRecords(QueryStatement.parse(statement).getTableExpression().toSql());
		int rowCount = rowset.length;
		if (rowCount <= 0)
			return;
		// source fields
		SelectItemList selectItems = this.query.getSelect().getSelectItems();
		Vector sourceFields = new Vector();
		for (int i = 0; i < selectItems.size(); i++)
			sourceFields.add(((SelectItem) selectItems.get(i)).getName().toLowerCase());
		// need to check 'externalIdColumn' is mapping or not.
		this.populateImportColumns(elementParams, sourceFields, rowset[0].get("externalidcolumn"));
		// prepare data
		int pseudCount = elementParams.count("pseudoColumn");
		// Pseudo-column values are taken from the first fetched row only and applied to every
		// batch.
		for (int p = 0; p < pseudCount; p++) {
			String columnName = elementParams.getAt("pseudoColumn", p);
			// append pseudo column
			elementParams.set(columnName, rowset[0].get(columnName));
		}
		int columnCount = elementParams.count("fieldName");
		String[] incomingFields = new String[columnCount];
		String[] databaseFields = new String[columnCount];
		String[] fieldsType = new String[columnCount];
		// The three arrays are parallel by index: the database column to read, the field name to
		// send and its type.
		for (int i = 0; i < columnCount; i++) {
			databaseFields[i] = elementParams.getAt("fieldsimplecolumnname", i);
			incomingFields[i] = elementParams.getAt("fieldName", i);
			fieldsType[i] = elementParams.getAt("fieldType", i);
		}
		int batchSize = StringUtils.toInt(connection.getProperty("batchsize"), 2000);
		int currentRow = 0;
		Vector bufferData = new Vector();
		for (int r = 0; r < rowCount; r++) {
			// fill row
			String[] record = new String[columnCount];
			for (int i = 0; i < columnCount; i++)
				record[i] = formatDateValue(rowset[r].get(databaseFields[i]), fieldsType[i], true);
			bufferData.add(record);
			currentRow++;
			// A batchsize of 0 or less never triggers this branch, so all rows go out in the
			// single final request.
			if (batchSize > 0 && currentRow == batchSize) {
				// send full batch
				elementParams.set("connectionobject", connectionObject);
				elementParams.set("UploadData", this.buildJsonArray(incomingFields, fieldsType, bufferData));
				// addResultRow adds this count to importedRows when the batch's response reports
				// success.
				elementParams.set("UploadRowCount", "" + bufferData.size());
				session.executeRequestWithOptions(new BulkImportStep(), elementParams, this);
				// accumulate
				bufferData.clear();
				currentRow = 0;
			}
		}
		// last batch
		if (currentRow > 0) {
			elementParams.set("UploadData", this.buildJsonArray(incomingFields, fieldsType, bufferData));
			elementParams.set("UploadRowCount", "" + bufferData.size());
			session.executeRequestWithOptions(new BulkImportStep(), elementParams, this);
		}
		// save lastResultInfo
		this.storeResultInfo(resultRows);
		this.session.setColumnValue("@affectedrows", "" + importedRows);
		this.session.commit();

	}

	private void uploadFieldRow(RequestParams params) throws ServiceException {
		// Sends one literal row to BulkImportStep as a one-element JSON array, then sets affected
		// rows from the first response.
		int fieldCount = params.count("fieldname");
		String[] incomingFields = new String[fieldCount];
		String[] fieldsType = new String[fieldCount];
		String[] columnValues = new String[fieldCount];
		for (int i = 0; i < fieldCount; i++) {
			// Fields whose value is the marker nullValue leave their name slot null, and
			// buildJsonArray skips null names, so those fields are left out of the object rather
			// than sent as null.
			if (StringUtils.areEqual(params.getAt("fieldvalue", i), "nullValue"))
				continue;
			incomingFields[i] = params.getAt("fieldname", i);
			fieldsType[i] = params.getAt("fieldtype", i);
			columnValues[i] = params.getAt("fieldvalue", i);
		}
		int pseudCount = params.count("pseudoColumn");
		// Each pseudo column takes its value from pseudoColumnValue at the same index.
		for (int p = 0; p < pseudCount; p++) {
			String columnName = params.getAt("pseudoColumn", p);
			// append pseudo column
			params.set(columnName, params.getAt("pseudoColumnValue", p));
		}
		// build data
		Vector bufferData = new Vector();
		bufferData.add(columnValues);
		params.set("UploadData", this.buildJsonArray(incomingFields, fieldsType, bufferData));
		params.set("UploadRowCount", "" + 1);
		this.session.executeRequestWithOptions(new BulkImportStep(), params, this);
		// method set insert affected property
		this.setAffectedRows(this.resultRows);
	}

	/**
	 * Serializes rows as a JSON array of objects whose keys come from fields by position. string,
	 * date and datetime values are quoted, values of other types are written raw and must already
	 * be valid JSON literals, and null values become null. For fields {"a","b"}, types
	 * {"string","int"} and row {"x","5"}, the result is [{"a":"x","b":5}].
	 */
	private String buildJsonArray(String[] fields, String[] fieldsType, Vector bufferData) throws ServiceException {
		StringBuffer uploadData = new StringBuffer();
		// batch
		uploadData.append("[");
		for (int r = 0; r < bufferData.size(); r++) {
			// start row
			if (r > 0)
				uploadData.append(",");
			uploadData.append("{");
			// append row
			String[] record = (String[]) bufferData.get(r);
			for (int i = 0; i < record.length; i++) {
				if (fields[i] == null)
					continue;
				// The comma is chosen by checking the last character rather than the index, so the
				// first field written after skipped ones gets no leading comma.
				if (uploadData.charAt(uploadData.length() - 1) != '{')
					uploadData.append(",");
				uploadData.append(StringUtils.quoteJson(fields[i]));
				uploadData.append(":");
				if (StringUtils.areEqual("string", fieldsType[i]) || StringUtils.areEqual("date", fieldsType[i])
						|| StringUtils.areEqual("datetime", fieldsType[i]))
					uploadData.append(record[i] == null ? "null" : StringUtils.quoteJson(record[i]));
				else
					uploadData.append(record[i] == null ? "null" : record[i]);
			}
			// close
			uploadData.append("}");
		}
		// close
		uploadData.append("]");
		return uploadData.toString();
	}

	/**
	 * Method: storeResultInfo This method stores Import Resultset information of
	 * the bulk api
	 * 
	 * @param vResultRows
	 * @throws ServiceException
	 */
	public void storeResultInfo(Vector vResultRows) throws ServiceException {
		// store each result row in LastResultInfo
		ResultInfoStore resultInfo = connection.getResultInfoStore();
		// The table gets no fixed columns; each row names its own columns through columnMap.
		Column[] tableCols = new Column[0];
		try {
			// create the LastResultInfo table
			resultInfo.createTable("LastResultInfo");
			// set columns
			resultInfo.setColumns(tableCols);
		} catch (Exception ex) {
			throw new ServiceException("", ExceptionUtils.getMessage(ex));
		}
		// set rows
		for (int r = 0; r < vResultRows.size(); r++) {
			RequestParams rowset = QueryCopier.createRowset();
			rowset.setNewRow(true);
			QueryResult currentRow = (QueryResult) vResultRows.get(r);
			String resourceId = currentRow.getValue("id");
			// add fields
			HashMap<String, Integer> columnMap = new HashMap<String, Integer>();
			Vector<String> rowData = new Vector<String>();
			int pos = 0;
			// A missing or unparsable success value counts as false.
			boolean status = StringUtils.parseBoolean(currentRow.getValue("success"), false);
			columnMap.put("Success", pos++);
			columnMap.put("ErrorStatusCode", pos++);
			columnMap.put("ErrorMessage", pos++);
			columnMap.put("ErrorDescription", pos++);
			rowData.add(status ? "True" : "False");
			rowData.add(currentRow.getValue("errors_statuscode"));
			rowData.add(currentRow.getValue("errors_message"));
			// ErrorDescription repeats the status code for failed rows and is empty for successful
			// ones.
			rowData.add(status ? "" : currentRow.getValue("errors_statuscode"));
			// id is added only when the response carries one, so rows have either four or five
			// columns.
			if (!StringUtils.isEmpty(resourceId)) {
				columnMap.put("id", pos++);
				rowData.add(resourceId);
			}
			rowset.setColumnMap(columnMap);
			rowset.setRowData(rowData);
			// create
			try {
				resultInfo.addRow("LastResultInfo", rowset);
			} catch (Exception ex) {
				throw new ServiceException("", ExceptionUtils.getMessage(ex));
			}
		}
	}

	/**
	 * Method: setAffectedRows This method used to set affected rows count after executing Update operation
	 * 
	 * @param vResultRows
	 * @throws ServiceException
	 */
	public void setAffectedRows(Vector vResultRows) throws ServiceException {
		// Only the first result row is checked, and its success must equal "true"; the count is
		// therefore 1 or 0, never more.
		if (vResultRows.size() > 0 && StringUtils.areEqual("true", ((QueryResult) vResultRows.get(0)).getValue("success")))
			this.session.setColumnValue("@affectedrows", "1");
		else
			this.session.setColumnValue("@affectedrows", "0");
		this.session.commit();
	}

	/**
	 * Method: buildContactUploadData This method used to build data for the
	 * ImportSubscriptionDefinition Call contacts info
	 * 
	 * @param params
	 * @throws ServiceException
	 */
	private void buildContactUploadData(RequestParams params) throws ServiceException {
		// check contactIds and emailgroupId
		String contactIds = params.get("ContactIds");
		if (StringUtils.isEmpty(contactIds))
			throw ServiceErrors.create("ImportContact", "The parameter {0} can not be null or empty.", "ContactIds");
		if (StringUtils.isEmpty(params.get("EmailGroupID")))
			throw ServiceErrors.create("ImportContact", "The parameter {0} can not be null or empty.",
					"EmailGroupID");
		// For ContactIds "12, 34", each id is trimmed and quoted, giving
		// [{"ID":"12"},{"ID":"34"}].
		String[] ids = StringUtils.split(contactIds, ",");
		// prepare uploadData
		StringBuffer uploadData = new StringBuffer();
		int iLoop;
		int iRows = ids.length;
		// row
		uploadData.append("[");
		for (iLoop = 0; iLoop < iRows; iLoop++) {
			if (iLoop > 0)
				uploadData.append(",");
			uploadData.append("{");
			uploadData.append(StringUtils.quoteJson("ID")).append(":").append(StringUtils.quoteJson(ids[iLoop].trim()));
			// end row
			uploadData.append("}");
		}
		// close row
		uploadData.append("]");
		params.set("UploadData", uploadData.toString());
		// import field
		params.set("fieldname", "ID");
		params.set("fieldstatement", "{{Contact.Id}}");
		params.set("identifierFieldName", "ID");
		params.set("elementName", "Contact");
	}

	/**
	 * Method: getDescription This method returns an empty string
	 * 
	 * @return String
	 */
	@Override
	public String getDescription() {
		return "";
	}

	@Override
	public void addResultRow(RequestParams rs) throws ServiceException {
		// Outside bulk insert mode, every response row commits the session before it is recorded.
		if (!selectInsertMode)
			this.session.commit();
		if (StringUtils.parseBoolean(rs.get("success"), false))
			importedRows += StringUtils.toInt(elementParams.get("UploadRowCount"), 0);
		this.resultRows.add(((ResponseRowset) rs).getResult());
	}

	/**
	 * Method: readPagedResults
	 * NOTE: reads every row of the cursor into the session. When row number
	 * maxRows carries both an offset and a next-page token, they are kept
	 * for the next request.
	 * @param cursor
	 * @param maxRows
	 * @throws ServiceException
	 */
	public void readPagedResults(ResultCursor cursor, int maxRows) throws ServiceException {
		// rowIndex is 1-based, so with maxRows 1000 only the 1000th row is checked for paging
		// values, and rows after it never change them.
		int rowIndex = 0;
		while (cursor.hasMore()) {
			rowIndex++;
			RequestParams rowset = cursor.next();
			// get offset
			if (rowIndex == maxRows) {
				String tmpOffset = rowset.get("EloquaOffset");
				String tmpNextToken = rowset.get("rows@next");
				// keep offset and nextToken only when both are present
				if (!StringUtils.isEmpty(tmpOffset) && !StringUtils.isEmpty(tmpNextToken)) {
					offset = tmpOffset;
					nextToken = tmpNextToken;
				}
			}
			// Every row is written to the session, including the one that supplied the paging
			// values.
			cursor.writeTo(session);
		}
	}

	/**
	 * Method: applyDataCardsMapping
	 * NOTE for Datacards: resolves the mapDataCardsRelationShip property into the
	 * entity field, source field and entity type used to map the data card.
	 *   
	 * @param params
	 * @param datacard
	 * @throws ServiceException
	 */
	private void applyDataCardsMapping(RequestParams params, String datacard) throws ServiceException {
		// Reads comma-separated card.field=entity.field pairs and uses the first pair whose card
		// name equals datacard. For "Card_A.Email=Contact.EmailAddress" and datacard Card_A, the
		// results are dataCardField Email, entityName Contact and entityField EmailAddress. Pairs
		// that do not split into exactly two parts at '=' or '.' are skipped.
		String relationships = params.get("mapDataCardsRelationShip");
		if (StringUtils.isEmpty(relationships))
			return;
		String[] segments = StringUtils.tokenize(relationships, true, ',', true, true);
		if (segments == null)
			return;
		String dataCardField = "";
		String entityName = "";
		String entityField = "";
		for (int i = 0; i < segments.length; i++) {
			String[] parts = StringUtils.tokenize(segments[i], true, '=', false, true);
			if (parts == null || parts.length != 2)
				continue;
			// parts[0] part1[0].part1[1] -- > datacardName.datacardField
			// parts[1] part2[0].part2[1] -- > entityName.entityField
			String[] part1 = StringUtils.tokenize(parts[0], true, '.', false, true);
			if (part1 == null || part1.length != 2 || !StringUtils.areEqual(datacard, part1[0]))
				continue;
			String[] part2 = StringUtils.tokenize(parts[1], true, '.', false, true);
			if (part2 == null || part2.length != 2)
				continue;
			// datacardField
			dataCardField = part1[1];
			entityName = part2[0];
			entityField = part2[1];
			break;
		}
		if (StringUtils.isEmpty(dataCardField) || StringUtils.isEmpty(entityName) || StringUtils.isEmpty(entityField))
			return;
		// Only Contact, Account and Company entities are mapped; any other entity name leaves
		// params unchanged.
		if (StringUtils.areEqual("Contact", entityName) || StringUtils.areEqual("Account", entityName)
				|| StringUtils.areEqual("Company", entityName)) {
			Column entityColumn = null;
			// Company fields are looked up in the Account table, and both Account and Company are
			// reported with the entity type Company.
			if (StringUtils.areEqual("Company", entityName)) {
				entityColumn = this.findField("Account", entityField);
			} else {
				entityColumn = this.findField(entityName, entityField);
			}
			// The card's own table name goes through resolveTableName, while the entity tables are
			// used as written.
			Column dataColumn = this.findField(resolveTableName(datacard), dataCardField);
			// validate
			if (entityColumn == null)
				throw ServiceErrors.create("MapDataCards",
						"The '" + entityField + "' field could not be found in '" + entityName + "' table.");
			if (dataColumn == null)
				throw ServiceErrors.create("MapDataCards",
						"The '" + dataCardField + "' field could not be found in '" + datacard + "' table.");
			String internalName = dataColumn.getProperty("internalcolumnname");
			params.set("mapDataCardsEntityField", entityColumn.getProperty("statement"));
			params.set("mapDataCardsSourceField", internalName);
			// check accountScope
			if (StringUtils.areEqual("Account", entityName))
				params.set("mapDataCardsEntityType", "Company");
			else
				params.set("mapDataCardsEntityType", entityName);
		}
	}

	/**
	 * @param tableName
	 * @param fieldName
	 * @return Column
	 * @throws ServiceException
	 */
	private Column findField(String tableName, String fieldName) throws ServiceException {
		// opened connection
		Column result = null;
		Column[] columns;
		try {
			// Without a connection object in the session, null is returned, so the callers raise
			// their field-not-found errors.
			Connection connection = (Connection) this.session.lookupObject("connection");
			if (connection == null)
				return result;
			columns = TableColumns.getColumns(connection, tableName);
		} catch (Exception ex) {
			throw new ServiceException("ConnectionException", ExceptionUtils.getMessage(ex));
		}
		// loop through columns
		for (int i = 0; i < columns.length; i++) {
			Column item = columns[i];
			// The first column whose name or internal column name equals fieldName wins.
			if (StringUtils.areEqual(fieldName, item.getName())
					|| StringUtils.areEqual(fieldName, item.getProperty("internalcolumnname"))) {
				result = item;
				break;
			} // identical column

		} // i loop

		// return result
		return result;
	}
}
