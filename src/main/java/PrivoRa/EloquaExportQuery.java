/*
 * Builds the request parameters, endpoint URLs and JSON bodies that a connector sends to a remote
 * REST and bulk API when it exports, queries or updates records. startExport has to run first,
 * because it stores the session, connection, parsed query, custom-object prefix and merged element
 * parameters in fields that most other methods read. loadColumns fills the parallel columns and
 * columnIndexes, which the update and import methods walk to emit indexed "#" parameters.
 * populateRequestParams turns the parsed query into criteria, paging and field selections, and
 * buildEndpointUrl reads the matching values back from elementParams to build the URL.
 */
package PrivoRa;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

public class EloquaExportQuery {
	/**
	 * Maps a lower-case element name to the field names that populateRequestParams writes under
	 * "aggregateFields". The map is static, so every instance shares it, and the static block
	 * below fills it once when the class loads.
	 */
	private static final Hashtable aggregateFieldsByElement = new Hashtable();
	// Instance attributes used (or protected) by this connector which
	// represent the state of the request being dispatched.
	protected ExportSession session = null;
	/**
	 * Header-row parameters with the pending row merged in by startExport. If this field is
	 * already set, startExport keeps it and merges into it. buildEndpointUrl, buildJsonBody and
	 * bulkEndpointFor read their inputs from here.
	 */
	protected RequestParams elementParams = null;
	/**
	 * Maps each column name to its position in columns. loadColumns fills both together, so an
	 * index always points at the matching Column. Iterating keys() follows Hashtable order, not
	 * table order, so the "#" entries built from it can come out in any order.
	 */
	protected Hashtable columnIndexes = new Hashtable();
	protected Vector columns = new Vector();
	protected Connection connection = null;

	protected String connectionObject = "";
	protected String displayColumnName = null;
	/**
	 * Name prefix that marks custom-object tables in several methods. startExport sets it to
	 * "Custom_" when the connection gives no value.
	 */
	protected String customObjectPrefix = null;
	/**
	 * The parsed query taken from the session. Some methods check it for null and others
	 * dereference it directly, so those methods need startExport to have run with a query present.
	 */
	protected QueryStatement query = null;
	// Builds criteria and parameter values from the query
	protected EloquaQueryBuilder criteriaBuilder = null;

	static {
		aggregateFieldsByElement.clear();
	
	
		// "email" and "landingpage" share this one Vector instance, so a change to the list for
		// one would also show in the other. A fresh Vector is created for "form".
		Vector aggregateFields = new Vector();
		aggregateFields.add("htmlContent");
		aggregateFieldsByElement.put("email", aggregateFields);
		aggregateFieldsByElement.put("landingpage", aggregateFields);
		aggregateFields = new Vector();
		aggregateFields.add("style");
		aggregateFieldsByElement.put("form", aggregateFields);
	
	
	}


	/**
	 * Starts an export with the bulk flag fixed at true.
	 */
	protected void beginExport(ExportSession session)
			throws ServiceException {
		startExport(session, Boolean.valueOf(true));
	}

	/**
	 * Order matters here: the connection must be looked up before its properties are read, and
	 * query and elementParams must be set before applyElementParams runs, since later methods read
	 * all of these fields.
	 */
	protected void startExport(ExportSession session, Boolean useBulkApi) throws ServiceException {
		this.session = session;
		criteriaBuilder = new EloquaQueryBuilder();
		connection = (Connection) session.lookupObject("connection");
		connectionObject = connection.getProperty("connectionobject");
		displayColumnName = connection.getProperty("displayColumnName");
		customObjectPrefix = connection.getProperty("CustomObjectPrefix");
		if (StringUtils.isEmpty(customObjectPrefix)) {
			customObjectPrefix = "Custom_";
		}
		query = (QueryStatement) session.lookupObject("query");
		// The header row is used only when no parameters were supplied earlier, so parameters a
		// subclass set in advance survive and receive the pending-row values.
		if (elementParams == null) {
			elementParams = session.getHeaderRow();
		}
		StringUtils.mergeParams(session.getPendingRow(), elementParams, false);
		// Overridable hook that passes the merged parameters to RequestBuilder with the chosen
		// bulk flag.
		applyElementParams(elementParams, useBulkApi.booleanValue());
	}

	protected void applyElementParams(RequestParams elementParams, boolean useBulkApi) throws ServiceException {
		RequestBuilder.apply(session, elementParams, useBulkApi);
	}

	/**
	 * Writes one indexed fieldname#/fieldtype#/fieldvalue# group for each loaded column that has a
	 * value in the query's select list. In bulk mode it also writes fieldstatement# and resolves
	 * identifierFieldName. Element names "event" and "custom" take the property form in
	 * populateUpdateProperties. columnIndexes and columns must already be loaded.
	 */
	protected void populateUpdateParams(RequestParams params, boolean useBulkApi) throws ServiceException {
		String tableName = params.get("elementName");
		if (StringUtils.areEqual("event", tableName)
				|| StringUtils.areEqual("custom", tableName)) {
			populateUpdateProperties(params, tableName);
			return;
		}

		String identifierFieldName = null;
		String externalId = null;
		boolean hasUniquenessConstraint = false;
		Column[] cols = TableColumns.getColumns(connection,
				resolveTableName(tableName));
		ColumnList colList = new ColumnList(cols);
		// Columns named in this comma list are forced to the "nullValue" marker. For example,
		// "FirstName,Title" becomes ["firstname","title"], so column "Title" is sent as
		// "nullValue" even when the query gives it no value.
		String restricted = criteriaBuilder.buildColumnList(query.getSelect(),
				colList);
		restricted = restricted.toLowerCase();
		Vector restrictedFields = StringUtils
				.toVector(restricted.split(","));
		Enumeration columnsHash = columnIndexes.keys();
		SelectItemList selectList = query.getSelect().getSelectItems();
		while (columnsHash.hasMoreElements()) {
			String columnName = (String) columnsHash.nextElement();
			String value = TableColumns.getValue(selectList, columnName);
			if (restrictedFields.contains(columnName.toLowerCase())) {
				value = "nullValue";
			}
			// A column that is not restricted and has no value is left out of the request
			// completely.
			if (StringUtils.isEmpty(value)) {
				continue;
			}
			// The cast and lookup assume the key came from columnIndexes itself, which it does
			// here, so the index is always present.
			int colIndex = ((Integer) columnIndexes.get(columnName)).intValue();
			Column column = (Column) columns.elementAt(colIndex);
			String internalName = column
					.getProperty("internalcolumnname");
			if (StringUtils.isEmpty(internalName)) {
				internalName = column.getName();
			}
			// Pseudo columns are not sent as fields. The one whose internal name is
			// "externalidcolumn" supplies its value as the identifier name that is resolved after
			// the loop.
			if (StringUtils.parseBoolean(column.getProperty("isPseudoColumn"),
					false)) {
				params.set("pseudoColumn#", internalName);
				params.set("pseudoColumnValue#", value);
				if (StringUtils.areEqual(internalName,
						"externalidcolumn")) {
					externalId = value;
				}
				continue;
			}
			// One read-only column in the select list makes the whole update fail instead of being
			// skipped.
			if (column.isReadOnly()) {
				throw ServiceErrors.create("Update",
						"Column {0} is read-only.", column.getName());
			}
			params.set("fieldname#", internalName);
			// An explicit SystemDataType property takes precedence over the type mapped from the
			// column's data type.
			String type = column.getProperty("SystemDataType");
			if (type == null) {
				type = TypeMapper.toTypeName(column.getDataType());
			}
			params.set("fieldtype#", type);
			// The "nullValue" marker is passed on unformatted, so buildJsonBody can turn it into a
			// JSON null. Other values go through formatDateValue with this call's bulk flag.
			params
					.set(
							"fieldvalue#",
							StringUtils.areEqual("nullValue", value) ? value : formatDateValue(
									value, type, useBulkApi));

			if (useBulkApi) {
				// The bulk statement comes from "statement" and falls back to "other:statement".
				// If neither is set, the column cannot be imported and the call throws.
				String statement = column.getProperty("statement");
				if (StringUtils.isEmpty(statement)) {
					statement = column.getProperty("other:statement");
				}
				if (StringUtils.isEmpty(statement)) {
					throw ServiceErrors
							.create(
									"Import data",
									"The column {0} is not supported when using the Bulk API.",
									new Object[] { internalName });
				}
				params.set("fieldstatement#", statement);
				// A column with a uniqueness constraint always becomes the identifier, and a later
				// one of these overwrites an earlier one. Until such a column is seen, the first
				// string column wins, or a column whose name equals the current identifier
				// replaces it with its normalized internal name.
				if (StringUtils
						.parseBoolean(column.getProperty("hasUniquenessConstraint"), false)) {
					identifierFieldName = StringUtils.normalizeName(internalName);
					hasUniquenessConstraint = true;
				}
				if (!hasUniquenessConstraint) {
					if (((StringUtils.isEmpty(identifierFieldName)) && (type
							.equals("string")))
							|| (StringUtils.areEqual(identifierFieldName, column
									.getName()))) {
						identifierFieldName = StringUtils.normalizeName(internalName);
					}
				}
			}

		}

		if (useBulkApi) {
			// The ExternalIDColumn's value, a column's name or internal name, names the identifier
			// whatever order the columns come in.
			if (!StringUtils.isEmpty(externalId)) {
				identifierFieldName = externalId;
				// The loop does not stop at a match, so the last column whose display name equals
				// externalId decides the name. If none matches, externalId is used as it stands.
				for (int i = 0; i < columns.size(); i++) {
					Column named = (Column) columns.elementAt(i);
					String internal = named.getProperty("internalcolumnname");
					if (StringUtils.areEqual(named.getName(), externalId)) {
						identifierFieldName = StringUtils.normalizeName(StringUtils.isEmpty(internal) ? named.getName() : internal);
					}
				}
			}
			// For Contact in bulk mode, the identifier resolved above must be exactly
			// "C_EmailAddress". Anything else, including no identifier, throws.
			if (StringUtils.areEqual(tableName, "Contact")
					&& ((identifierFieldName == null)
							|| (!StringUtils.areEqual(identifierFieldName,
									"C_EmailAddress")))) {
				throw ServiceErrors
						.create(
								"Core",
								"The column [Email Address] must be specified when insert data into table Contact in bulk api.",
								new Object[0]);
			}
			params.set("identifierFieldName", identifierFieldName);
		}
	}

	/**
	 * Property form of the update. For each loaded column with a value, it writes a
	 * propertyname#/propertyvalue# pair, which buildJsonProperties later reads. Unlike
	 * populateUpdateParams, it reads "other:internalcolumnname", does no pseudo-column or
	 * identifier handling, and always formats dates with the non-bulk rules.
	 */
	protected void populateUpdateProperties(RequestParams params,
			String objectName) throws ServiceException {
		Column[] cols = TableColumns.getColumns(connection,
				resolveTableName(objectName));
		ColumnList colList = new ColumnList(cols);
		String restricted = criteriaBuilder.buildColumnList(query.getSelect(),
				colList);
		restricted = restricted.toLowerCase();
		Vector restrictedFields = StringUtils
				.toVector(restricted.split(","));
		Enumeration columnsHash = columnIndexes.keys();
		SelectItemList selectList = query.getSelect().getSelectItems();
		while (columnsHash.hasMoreElements()) {
			String columnName = (String) columnsHash.nextElement();
			String value = TableColumns.getValue(selectList, columnName);
			if (restrictedFields.contains(columnName.toLowerCase())) {
				value = "nullValue";
			}
			if (StringUtils.isEmpty(value)) {
				continue;
			}
			// columnIndexes and columns must already be loaded by loadColumns. Keys come from
			// columnIndexes, so the lookup always finds an index.
			int colIndex = ((Integer) columnIndexes.get(columnName)).intValue();
			Column column = (Column) columns.elementAt(colIndex);
			String internalName = column
					.getProperty("other:internalcolumnname");
			if (StringUtils.isEmpty(internalName)) {
				internalName = column.getName();
			}
			// A read-only column with a value, or a restricted one, ends the whole update with an
			// error.
			if (column.isReadOnly()) {
				throw ServiceErrors.create("Update",
						"Column {0} is read-only.", column.getName());
			}
			params.set("propertyname#", internalName);
			String type = column.getProperty("SystemDataType");
			if (type == null) {
				type = TypeMapper.toTypeName(column.getDataType());
			}
			params.set("propertyvalue#",
					formatDateValue(value, type, false));
		}
	}

	// Adds the bulk import field parameters for the selected columns and
	// resolves the identifier field.
	// Uses columnIndexes and columns, so these must be loaded first
	protected void populateImportColumns(RequestParams params,
			Vector<String> importColumns, String identifierFieldName)
			throws ServiceException {
		// Iterates in Hashtable order, so the key choice below can depend on which column comes
		// first.
		Enumeration columnsHash = columnIndexes.keys();
		String identifierColumnName = null;
		String fallbackFieldName = null;
		String fallbackFieldType = null;
		String fallbackFieldStatement = null;
		String elementName = params.get("elementName");
		// For custom tables and ExternalActivity, only the hasUniquenessConstraint flag makes a
		// column a key. Other tables also accept the isIdentifierFieldName flag or a string
		// column.
		boolean isCustomTable = elementName.startsWith(customObjectPrefix);
		while (columnsHash.hasMoreElements()) {
			String columnName = (String) columnsHash.nextElement();
			int colIndex = ((Integer) columnIndexes.get(columnName)).intValue();
			Column column = (Column) columns.elementAt(colIndex);
			String elementColName = column.getName();
			String internalName = column
					.getProperty("internalcolumnname");
			if (StringUtils.isEmpty(internalName)) {
				// Unlike the update path, a missing internal name falls back to the normalized
				// display name here.
				internalName = StringUtils.normalizeName(elementColName);
			}
			if (StringUtils.parseBoolean(column.getProperty("isPseudoColumn"),
					false)) {
				params.set("pseudoColumn#", elementColName);
			} else {
				String type = column.getProperty("SystemDataType");
				boolean isIdentifierFieldName = StringUtils
						.parseBoolean(
								column.getProperty("isIdentifierFieldName"),
								false);
				if (type == null) {
					type = TypeMapper.toTypeName(column.getDataType());
				}
				boolean isKey;
				
				// Example for a standard table with no identifier passed in and string columns
				// Email and Name: whichever comes first becomes a key and sets identifierFieldName
				// at the assignment below, so the second no longer qualifies.
				if ((!isCustomTable)
						&& (!StringUtils.areEqual(elementName, "ExternalActivity"))) {
					if (isIdentifierFieldName) {
						isKey = true;
					} else {
						isKey = (StringUtils.parseBoolean(column
								.getProperty("hasUniquenessConstraint"), false))
								|| (((StringUtils
												.isEmpty(identifierFieldName)) && (type
												.equals("string"))));
					}
				} else
					isKey = StringUtils.parseBoolean(column
							.getProperty("hasUniquenessConstraint"), false);
				// A column with no resolvable type is treated as a string.
				if (StringUtils.isEmpty(type)) {
					type = "string";
				}
				// The import statement prefers "other:importstatement" over "statement".
				String importColumnStatement = column
						.getProperty("other:importstatement");
				if (StringUtils.isEmpty(importColumnStatement)) {
					importColumnStatement = column
							.getProperty("statement");
				}
				// importColumns must hold lower-case names, because each column name is
				// lower-cased before the lookup.
				if (importColumns.contains(elementColName.toLowerCase())) {
					// A read-only column may be imported only when it is a key.
					if ((column.isReadOnly()) && (!isKey)) {
						throw ServiceErrors.create("Update",
								"Column {0} is read-only.", elementColName);
					}
					if ((StringUtils.isEmpty(importColumnStatement))
							|| (StringUtils
									.areEqual(importColumnStatement, "Unsupported"))) {
						throw ServiceErrors
								.create(
										"Import data",
										"The column {0} is not supported when using the Bulk API.",
										new Object[] { elementColName });
					}
					params.set("fieldsimplecolumnname#",
							elementColName);
					params.set("fieldname#", internalName);
					params.set("fieldtype#", type);
					params.set("fieldstatement#",
							importColumnStatement);
					// A key column takes over the identifier. Otherwise an identifier passed in
					// under a column's display name is swapped for that column's internal name.
					if (isKey) {
						identifierFieldName = internalName;
					} else if ((!StringUtils.isEmpty(identifierFieldName))
							&& (StringUtils
									.areEqual(identifierFieldName, elementColName))) {
						identifierFieldName = internalName;
					}
				} else if ((isKey) && ((isCustomTable))) {
					identifierColumnName = StringUtils.normalizeName(elementColName);
					fallbackFieldName = internalName;
					fallbackFieldType = type;
					fallbackFieldStatement = importColumnStatement;
				}
			}
		}

		// A custom table with no identifier gets the remembered key column added as an extra
		// field. If there was no key column at all, these values are null and the check below
		// throws.
		if ((StringUtils.isEmpty(identifierFieldName)) && (isCustomTable)) {
			params.set("fieldsimplecolumnname#",
					identifierColumnName);
			params.set("fieldname#", fallbackFieldName);
			params.set("fieldtype#",
					fallbackFieldType);
			params.set("fieldstatement#",
					fallbackFieldStatement);
			identifierFieldName = fallbackFieldName;
		}

		// Only ExternalActivity may go on without an identifier, in which case an empty
		// identifierFieldName is written.
		if ((StringUtils.isEmpty(identifierFieldName))
				&& (!StringUtils.areEqual(elementName, "ExternalActivity"))) {
			throw ServiceErrors.create("Update", "No primary key found for table.",
					new Object[0]);
		}

		params.set("identifierFieldName", identifierFieldName);
	}

	// Loads the table's columns, except target and id, into columnIndexes
	// and columns
	protected void loadColumns() throws ServiceException {
		// The table name comes from the session's elementName column, but resolveTableName prefers
		// the table named in the query.
		String tableName = session.getColumnValue("elementName");
		Column[] tableColumns = loadColumnsFor(resolveTableName(tableName));
		if (tableColumns != null) {
			for (int index = 0; index < tableColumns.length; index++) {
				Column column = tableColumns[index];
				// Columns named "target" or "id", in any case, are never loaded.
				if ((!column.getName().toLowerCase().equals("target"))
						&& (!column.getName().toLowerCase().equals("id"))) {
					// Taking the index from columns.size() before the add keeps the map and the
					// vector aligned. Calling this method again appends the columns a second time.
					columnIndexes.put(column.getName(), columns.size());
					columns.add(column);
				}
			}
		}
	}

	// Utility method to get the table identifier from the table name
	protected String lookupTableId(String tableName) throws ServiceException {
		// Takes the "id" property of the first listed table whose name matches, ignoring case. No
		// match, or a match with an empty id, throws.
		SchemaColumnList schemaColList = connection
				.listTables(null, null, tableName);
		String tableId = null;
		for (int i = 0; i < schemaColList.size(); i++) {
			SchemaColumn schemaCol = schemaColList
					.getItem(i);
			String schemaTableName = schemaCol.getTableName();
			String schemaTableId = schemaCol.getProperty("id");
			if (tableName.equalsIgnoreCase(schemaTableName)) {
				tableId = schemaTableId;
				break;
			}
		}
		if (StringUtils.isEmpty(tableId)) {
			throw ServiceErrors.create("ListColumns",
					"The schema for the table {0} could not be loaded.",
					new Object[] { tableName });
		}

		return tableId;
	}

	// Populates the out-bound RequestParams object with info for making an
	// Eloqua Query
	protected void populateRequestParams(RequestParams params,
			boolean useBulkApi, String elementName) throws ServiceException {
		Column[] cols = TableColumns.getColumns(connection,
				resolveTableName(elementName));
		ColumnList colList = new ColumnList(cols);
		// LeadScoringModel and Visitor skip every criteria and equality lookup below. Limit,
		// offset, order and field selection still apply to them.
		if ((connection != null)
				&& (!StringUtils.areEqual(elementName, "LeadScoringModel"))
				&& (!StringUtils.areEqual(elementName, "Visitor"))) {
			String criteria = criteriaBuilder.buildWhereClause(query,
					colList, useBulkApi);
			if (!StringUtils.isEmpty(criteria)) {
				params.set("criteria", criteria);
			}
			// buildIdsFilter gives the list filter that is stored separately as "inCriteria".
			criteria = criteriaBuilder.buildIdsFilter(query, colList,
					useBulkApi);
			if (!StringUtils.isEmpty(criteria)) {
				params.set("inCriteria", criteria);
			}
			
			// "id" is set even when the query has no id equality, so it may be empty. The other
			// lookups below are set only when found.
			criteria = criteriaBuilder.findEqualValue(query, "id");
			
			params.set("id", criteria);
			// Each findEqualValue call pulls the constant from an equality on that column in the
			// WHERE clause. ObjectName and ObjectId are stored as objectName and objectId, which
			// the dependencies path in buildEndpointUrl reads.
			criteria = criteriaBuilder.findEqualValue(query,
					"contactId");
			if (!StringUtils.isEmpty(criteria))
				params
						.set("contactId",
								criteria);
			criteria = criteriaBuilder.findEqualValue(query,
					"campaignId");
			if (!StringUtils.isEmpty(criteria)) {
				params
						.set("campaignId",
								criteria);
			}
			criteria = criteriaBuilder.findEqualValue(query,
					"SegmentID");
			if (!StringUtils.isEmpty(criteria)) {
				params
						.set("SegmentID",
								criteria);
			}
			criteria = criteriaBuilder.findEqualValue(query,
					"CampaignElementId");
			if (!StringUtils.isEmpty(criteria)) {
				params
						.set("CampaignElementId",
								criteria);
			}
			criteria = criteriaBuilder.findEqualValue(query,
					"FormId");
			if (!StringUtils.isEmpty(criteria)) {
				params
						.set("FormId",
								criteria);
			}
			criteria = criteriaBuilder.findEqualValue(query,
					"ObjectName");
			if (!StringUtils.isEmpty(criteria)) {
				params.set("objectName", criteria);
			}
			criteria = criteriaBuilder.findEqualValue(query,
					"ObjectId");
			if (!StringUtils.isEmpty(criteria)) {
				params.set("objectId",
						criteria);
			}
			criteria = criteriaBuilder.findEqualValue(query, EloquaConstants.CREATED_AT_COLUMN);
			if (!StringUtils.isEmpty(criteria)) {
				params.set(EloquaConstants.CREATED_AT_COLUMN, criteria);
			}
			criteria = criteriaBuilder.findEqualValue(query, EloquaConstants.UPDATED_AT_COLUMN);
			if (!StringUtils.isEmpty(criteria)) {
				params.set(EloquaConstants.UPDATED_AT_COLUMN, criteria);
			}
			// startAt and endAt come from the range that criteriaBuilder finds for the
			// submitted-date column.
			criteria = criteriaBuilder.getSubmittedFrom(query, colList);
			if (!StringUtils.isEmpty(criteria)) {
				params.set("startAt", criteria);
			}
			criteria = criteriaBuilder.getSubmittedTo(query, colList);
			if (!StringUtils.isEmpty(criteria)) {
				params.set("endAt", criteria);
			}
			String exportToken = connection.getProperty("exportToken");
			if (!StringUtils.isEmpty(exportToken)) {
				params.set("exportToken", exportToken);
			}
			// The last-updated filter is sent only for non-bulk requests.
			if (!useBulkApi) {
				String lastUpdatedQuery = criteriaBuilder.getUpdatedAtFrom(
						query, colList);
				if (!StringUtils.isEmpty(lastUpdatedQuery))
					params.set("LastUpdatedAt", lastUpdatedQuery);
			}
		}
		// Limit and offset apply in both modes. Order by is sent only for REST requests.
		if ((query != null) && (query.getSelect() != null)) {
			SelectQuery selectQuery = query.getSelect();

			String limit = criteriaBuilder.getLimit(selectQuery);
			if (!StringUtils.isEmpty(limit)) {
				params.set("limit", limit);
			}
			String offset = criteriaBuilder.getOffset(selectQuery);
			if (!StringUtils.isEmpty(offset)) {
				params.set("offset", offset);
			}

			if (!useBulkApi) {
				String orderBy = criteriaBuilder.getOrderBy(selectQuery,
						false);
				if (!StringUtils.isEmpty(orderBy)) {
					params.set("orderBy", orderBy);
				}
			}

		}

		// Any server-side function, not only COUNT, sets hasServerFunction. It forces a one-row limit
		// and, in bulk mode, selects all fields.
		boolean hasServerFunction = extractServerSideFunctions(params, query,
				useBulkApi);
		// Any server function overrides a limit set above with "1".
		if (hasServerFunction) {
			params.set("limit", "1");
		}

		// The bulk path records the table on the header row and builds a selection map with
		// lower-cased keys. For example, "FirstName;Email" becomes
		// {"firstname":"FirstName","email":"Email"}. An empty list or a server function becomes
		// {"*":"*"}, which selects every mapped column.
		if (useBulkApi) {
			RequestParams elementParameters = session.getHeaderRow();
			String ename = params.get("elementName");
			elementParameters.set("tableName", ename);
			Column[] tableColumns = loadColumnsFor(resolveTableName(ename));
			String fieldNames = criteriaBuilder.getColumnList(query);
			Hashtable fieldNameSelect = new Hashtable();
			if ((StringUtils.isEmpty(fieldNames)) || (hasServerFunction)) {
				fieldNameSelect.put("*", "*");
			} else {
				String[] fieldNamesarr = StringUtils
						.split(fieldNames, ";");
				for (int index = 0; index < fieldNamesarr.length; index++) {
					fieldNameSelect.put(fieldNamesarr[index].toLowerCase(),
							fieldNamesarr[index]);
				}
			}
			populateFieldSelection(params, fieldNameSelect, tableColumns);
		}

		// Both lists end with a trailing semicolon. For two columns with internal names
		// C_FirstName and C_Email, columnnames becomes "C_FirstName;C_Email;". Types use the raw
		// data type, not SystemDataType.
		StringBuffer columnNames = new StringBuffer();
		StringBuffer columnTypes = new StringBuffer();
		if (colList != null) {
			for (int index = 0; index < colList.size(); index++) {
				Column column = colList.getItem(index);
				String simpleColumnName = column
						.getProperty("internalcolumnname");
				if (StringUtils.isEmpty(simpleColumnName)) {
					simpleColumnName = column.getName();
				}
				columnNames.append(simpleColumnName).append(";");

				columnTypes.append(column.getDataType()).append(";");
			}
		}
		params.set("columnnames", columnNames.toString());
		params.set("columntypes", columnTypes.toString());

		// Element names are lower-cased for the lookup, so "Email" writes "htmlContent" at
		// aggregateFields index 0.
		String elementName1 = params.get("elementName");
		if (!StringUtils.isEmpty(elementName1)) {
			elementName1 = elementName1.toLowerCase();
			if (aggregateFieldsByElement.containsKey(elementName1)) {
				Vector aggregateFields = (Vector) aggregateFieldsByElement
						.get(elementName1);
				if ((aggregateFields != null) && (aggregateFields.size() > 0)) {
					for (int i = 0; i < aggregateFields.size(); i++) {
						params.putAt("aggregateFields",
								(String) aggregateFields.get(i), i);
					}
				}
			}
		}
	}

	/**
	 * Writes fieldname#/columnname#/fieldstatement# for each mapped column that the selection map
	 * covers. fieldNames must have lower-case keys, or "*" to select everything. When
	 * "other:statement" is set, both the internal name and the statement come from the "other:"
	 * pair. Otherwise the plain pair is used.
	 */
	protected void populateFieldSelection(RequestParams params,
			Hashtable<String, String> fieldNames, Column[] tableColumns) throws ServiceException {

		if (tableColumns != null) {
			String tableName = params.get("elementName");
	
			// Returns null unless a lead scoring model applies. In that case the three score
			// columns below are left out.
			RequestParams leadScoringModelParams = fetchLeadScoringModel(
					session, params, tableName, fieldNames);

			for (int index = 0; index < tableColumns.length; index++) {
				Column column = tableColumns[index];
				String columnName = column.getName();
				String collectionColName = null;
				String restMapping = null;
				if (StringUtils.isEmpty(column
						.getProperty("other:statement"))) {
					collectionColName = column
							.getProperty("internalcolumnname");
					restMapping = column.getProperty("statement");
				} else {
					collectionColName = column
							.getProperty("other:internalcolumnname");
					restMapping = column
							.getProperty("other:statement");
				}
				// Rating, ProfileScore and EngagementScore take their statement from the lead
				// scoring model row and skip the selection check, once a model was found.
				if ((StringUtils.areEqual(collectionColName, "Rating"))
						|| (StringUtils.areEqual(collectionColName, "ProfileScore"))
						|| (StringUtils.areEqual(collectionColName, "EngagementScore"))) {
					if (leadScoringModelParams != null) {
						params.set("fieldname#", collectionColName);
						params.set("columnname#", columnName);
						params.set("fieldstatement#", leadScoringModelParams.get(collectionColName));
					}
				} else if ((!StringUtils.isEmpty(columnName))
						&& (!StringUtils.isEmpty(collectionColName))
						&& (!StringUtils.isEmpty(restMapping))) {
					if ((fieldNames.containsKey("*"))
							|| (fieldNames.containsKey(columnName
									.toLowerCase()))) {
						params.set("fieldname#", collectionColName);
						params.set("columnname#", columnName);
						params.set("fieldstatement#", restMapping);
					}
				}
			}
		}
	}

	/**
	 * Overridable column source, used for bulk selection and query parsing.
	 */
	protected Column[] loadColumnsFor(String tableName) throws ServiceException {
		return TableColumns.getColumns(connection,
				tableName);
	}

	// Parses the query and puts its table name, selected field statements
	// and criteria into params
	protected void parseQuery(RequestParams params) throws ServiceException {
		// The raw query text comes from the "query" parameter. Empty text throws before any
		// parsing.
		String input = params.get("query");
		if (StringUtils.isEmpty(input)) {
			throw ServiceErrors.create(
					"ParseQuery",
					"Failed to parse query: '{0}'",
					new Object[] { "The input Query is null or empty" });
		}
		try {
			// A null parse result leaves params unchanged and raises no error.
			QueryStatement qStmt = QueryStatement.parse(input);
			if (qStmt != null) {

				SelectQuery selectQuery = qStmt.getSelect();
				String tableName = selectQuery.getTableName();
				// tableName and elementName both get the table named in the query. Columns are
				// loaded for that exact name, without resolveTableName.
				params.set("tableName", tableName);
				params.set("elementName", tableName);
				SelectItemList sList = selectQuery.getSelectItems();
				Column[] tableColumns = loadColumnsFor(tableName);

				Hashtable fieldNameSelect = new Hashtable();
				// Select-item names are lower-cased so they match populateFieldSelection's keys.
				for (int index = 0; index < sList.size(); index++) {
					String fieldname = ((SelectItem) sList.get(index)).getName();
					fieldNameSelect.put(fieldname.toLowerCase(), fieldname);
				}
				populateFieldSelection(params, fieldNameSelect, tableColumns);

				if (selectQuery.getTableExpression().getCondition() != null) {
					StringBuilder criteriaText = new StringBuilder();
					ColumnList colList = new ColumnList(TableColumns.getColumns(connection, tableName));
					criteriaBuilder.appendCondition(selectQuery.getTableExpression().getCondition(), criteriaText, colList, sList, tableName, true, false);
					String criteria = criteriaText.toString();
					// Strips the first and last character of the built condition, for example
					// "(x)" becomes "x". Text of two characters or fewer is kept whole.
					if (criteria.length() > 2) {
						criteria = criteria.substring(1, criteria.length() - 1);
					}
					params.set("criteria", criteria);
				}
			}
		} catch (Exception e) {
			throw ServiceErrors.create("Query",
					"Failed to parse query: '{0}'",
					new Object[] { ExceptionUtils.getMessage(e) });
		}
	}

	/**
	 * Cuts the URL at the first "&page=" and appends the new page. For example, "u?a=1&page=2&b=3"
	 * with 5 becomes "u?a=1&page=5", so parameters after the old page are dropped.
	 */
	public static String withPageParam(String url, int page) {
        if (url.contains("&page=")) {
            url = url.substring(0, url.indexOf("&page="));
        }
        return url + "&" + "page" + "=" + page;
    }

	// Utility method to determine whether a Bulk API should be used or not
	protected boolean resolveBulkApiFlag(RequestParams params, String elementName)
			throws ServiceException {
		// Reads the "UseBulkApi" key and writes the result back under "useBulkApi" as "true" or
		// "false", so later steps can read the decision from params.
		String useBulk = params
				.get("UseBulkApi");
		boolean result = false;
		if (StringUtils.isEmpty(useBulk)) {
			useBulk = "false";
		}
		// A missing value counts as "false". A value matching none of "false", "true" or "auto",
		// or "auto" without a table, also leaves the flag false.
		if (StringUtils.areEqual(useBulk, "false"))
			result = false;
		else if (StringUtils.areEqual(useBulk, "true"))
			result = true;
		else if (StringUtils.areEqual(useBulk, "auto") && !StringUtils.isEmpty(elementName)) {

			// In auto mode, activity tables use bulk only when the WHERE gives no ContactId,
			// except campaign membership.
			if ((elementName.startsWith("Activity_"))
					&& (!StringUtils.areEqual(elementName, "Activity_CampaignMembership"))
					&& (StringUtils.isEmpty(findColumnValue(query, "ContactId")))) {
				// Example: "Activity_EmailOpen" with no ContactId equality in the query gives
				// true, and with "ContactId = 5" it stays false. The query field must already be
				// set.
				result = true;
			}
			// This check runs independently of the activity rule. The custom prefix match is
			// case-sensitive, while the other names ignore case.
			if ((elementName.startsWith(customObjectPrefix))
					|| (elementName.equalsIgnoreCase("Account"))
					|| (elementName.equalsIgnoreCase("Contact"))
					|| (elementName.equalsIgnoreCase("LeadScoringModel"))
					|| (elementName
							.equalsIgnoreCase("campaignResponses"))) {
				result = true;
			}
		}

		if (result) {
			params.set("useBulkApi", "true");
		} else {
			params.set("useBulkApi", "false");
		}
		return result;
	}

	// Utility method to determine the API message endpoint based on the table
	// name (elementName attribute)
	protected String bulkEndpointFor(String elementName) throws ServiceException {
		// Fixed names map straight to a path, checked in this order. Event and custom-object
		// tables need "tableId" in elementParams. For example, "Custom_Orders" with tableId "12"
		// gives "/customObjects/12/". Any other name throws.
		if (StringUtils.isEmpty(elementName)) {
			throw ServiceErrors.create("Core",
					"You must specify a specific element name.",
					new Object[0]);
		}
		String tableId;
		if (elementName.equalsIgnoreCase("Account")) {
			return "/accounts/";
		}
		if (elementName.equalsIgnoreCase("Contact")) {
			return "/contacts/";
		}
		if (((elementName.toLowerCase().startsWith("activity_")) || (StringUtils.areEqual(
				elementName, "ExternalActivity")))) {
			return "/activities/";
		}

		if (elementName.equalsIgnoreCase("EmailGroup")) {
			return "/emailGroups/";
		}
		if (elementName.toLowerCase().startsWith(
				"Event_".toLowerCase())) {
			tableId = elementParams.get("tableId");
			if (StringUtils.isEmpty(tableId)) {
				throw ServiceErrors.create("ListColumns",
						"The schema for the table {0} could not be loaded.",
						new Object[] { elementName });
			}

			return "/events/" + tableId + "/";
		}
		if (elementName.toLowerCase().startsWith(
				customObjectPrefix.toLowerCase())) {
			tableId = elementParams.get("tableId");
			if (StringUtils.isEmpty(tableId)) {
				throw ServiceErrors.create("ListColumns",
						"The schema for the table {0} could not be loaded.",
						new Object[] { elementName });
			}
			return "/customObjects/" + tableId + "/";
		}

		if (elementName.equalsIgnoreCase(EloquaConstants.ENTITY_NAME)) {
			return EloquaConstants.ENTITY_PATH;
		}

		throw ServiceErrors
				.create("export data",
						"The entity {0} is not supported when using the Bulk API.",
						new Object[] { elementName });
	}

	// Utility method to set a string value in the set.
	// Will set the value at the index of the key the first time it
	// is set
	public void setIndexedValue(HashMap indexes, Vector values, String key,
			String value) {
		int index;
		// Keys are lower-cased, so "Name" and "name" share one slot.
		key = key.toLowerCase();
		if (indexes.containsKey(key)) {
			index = ((Integer) indexes.get(key)).intValue();
		} else {
			// A new key gets the next index. For example, setting "a", then "b", then "A" again
			// gives "a" index 0 and "b" index 1, and the third call overwrites index 0.
			index = indexes.size();
			indexes.put(key, indexes.size());
		}
		// values is padded with nulls up to the number of keys, so the set at the key's index
		// never goes out of range.
		while (indexes.size() > values.size()) {
			values.add(null);
		}
		values.set(index, value);
	}

	protected String appendQueryParam(String url, String queryName,
			String queryValue) {
		// Picks the separator from the URL so far: "x" becomes "x?q=v", "x?a=1" becomes
		// "x?a=1&q=v", and "x?" or "x&" gets no extra separator. Only the value is URL-encoded.
		if ((!url.endsWith("?")) && (!url.endsWith("&"))) {
			if (url.contains("?"))
				url = url + "&";
			else {
				url = url + "?";
			}
		}
		return url + queryName + "=" + StringUtils.urlEncode(queryValue);
	}

	// Fetches the records at the given URL through the connection's client
	protected RequestParams[] fetchRecords(String url)
			throws ServiceException {
		// Any exception from the client, including a ServiceException, is rewrapped with an empty
		// code and the original message.
		ApiClient client = connection.getClient();
		RequestParams[] response =null;
			try {
				response = client.fetch(url);
			} catch (Exception ex) {
				throw new ServiceException ("",ExceptionUtils.getMessage(ex));
			}
		return response;
	}

	protected static void logRetry(String loggerName, int numTries) {
		// An empty logger name means no log entry. Level 2 and the attempt number are passed
		// through as given.
		if (!StringUtils.isEmpty(loggerName)) {
			logMessage(
					loggerName,
					2,
					StringUtils
							.format("[Retry Bulk Export] HTTP 500 Error encountered. Retrying (attempt {0}).",
									new String[] { numTries + "" }));
		}
	}

	protected static void logMessage(String loggerName, int logLevel,
			String message) {
		// Logging failures are swallowed, so a broken logger never stops the export.
		try {
			Logger.get(loggerName).log(logLevel, message);
		} catch (Exception ex) {
		}
	}

	// Utility method to get the simple data type form Eloqua based on the
	// collection type
	protected String toDataType(String restFieldType) {
		// Matching ignores case. An empty or unknown type falls back to "string", and "number" or
		// "numeric" give "double".
		if (!StringUtils.isEmpty(restFieldType)) {
			if (restFieldType.equalsIgnoreCase("text"))
				return "string";
			if (restFieldType.equalsIgnoreCase("date")) {
				return "datetime";
			}
			if (restFieldType.equalsIgnoreCase("number"))
				return "double";
			if (restFieldType.equalsIgnoreCase("numeric"))
				return "double";
			if (restFieldType.equalsIgnoreCase("largeText")) {
				return "string";
			}
		}

		return "string";
	}

	// httpMethod: 'get', 'post', 'put' or 'delete'
	public String buildEndpointUrl(String tableName,String httpMethod) throws ServiceException {
		// The URL starts from elementParams "baseUrl". The record id comes from an equality on
		// "id" in the query, not from elementParams. Several tables return early with their own
		// fixed paths.
		if (StringUtils.isEmpty(tableName)) {
			throw ServiceErrors.create("Core",
					"You must specify an element name.",
					new Object[0]);
		}
		StringBuffer restUrl = new StringBuffer();
		String depth = elementParams.get("depth");
		
		restUrl.append(elementParams.get("baseUrl"));
		// Custom-prefixed tables get no table path here. Only the non-get branch below adds their
		// instance path.
		if (!tableName.startsWith(customObjectPrefix)) {
		
			if (StringUtils
					.areEqual(tableName, "dependencies")) {
				restUrl.append(EndpointPaths.forObject(elementParams.get("objectName"),elementParams.get("objectId")));
				return restUrl.toString();
			}
			
			if (StringUtils.areEqual(tableName,
					"CampaignElement")) {
				
				// CampaignElement needs CampaignId and throws a ValidationException without it.
				// CampaignId "7" with no depth gives "assets/campaign/7?depth=complete".
				if (StringUtils.isEmpty(elementParams.get("CampaignId"))) {
					throw new ValidationException("CampaignId is required for CampaignElement table.");
				}
				restUrl.append(replacePlaceholder("assets/campaign/{0}?depth="
                				+ (StringUtils.isEmpty(depth) ? "complete" : depth),
                				elementParams.get("CampaignId")));
				return restUrl.toString();
			
			}

			// FormElement and FormProcessingStep both read the form path from FormId, with the
			// same depth default.
			if (StringUtils.areEqual(tableName, "FormElement") 
			|| StringUtils.areEqual(tableName, "FormProcessingStep")
																		) {
				if (StringUtils.isEmpty(elementParams.get("FormId")) 
																		 ) {
					throw new ValidationException("FormId is required.");
				}
				restUrl.append(replacePlaceholder("assets/form/{0}?depth="
                    				+ (StringUtils.isEmpty(depth) ? "complete" : depth),
                    				elementParams.get("FormId")));
				return restUrl.toString();
			}
			
			// A Contact request with a CampaignElementId reads contacts of that campaign element.
			// Otherwise the table's path comes from EndpointPaths.
			if (StringUtils
					.areEqual(tableName, "Contact") && !StringUtils.isEmpty(elementParams.get("CampaignElementId"))) {
                restUrl.append(replacePlaceholder("data/contacts/campaign/element/{0}?depth=" + (StringUtils.isEmpty(depth) ? "complete" : depth),
                        elementParams.get("CampaignElementId")));
                return restUrl.toString();
            } else {
            	restUrl.append(EndpointPaths.forTable(tableName));
            }
		}
		String id = findColumnValue(query, "id");
		// Every method other than "get" is handled in this block. Custom-object, FormData and
		// Event_ tables need "tableId"; without it the URL built so far is returned unchanged.
		if (!httpMethod.equals("get")) {
			if (tableName.toLowerCase().startsWith(
					customObjectPrefix.toLowerCase())) {
				String tid = elementParams.get("tableId");
				if (StringUtils.isEmpty(tid)) {
					return restUrl.toString();
				}
				// With tableId "5" and id "9", delete and put give
				// "data/customObject/5/instance/9", and post gives "data/customObject/5/instance".
				if ((httpMethod.equals("delete")) && (!StringUtils.isEmpty(id))) {
					restUrl.append(StringUtils.format("data/customObject/{0}/instance/{1}", new String[] { tid, id }));
				}else if (httpMethod.equals("post")){
					restUrl.append(StringUtils.format("data/customObject/{0}/instance",
							new String[] { tid }));
				}else if (httpMethod.equals("put")){
					restUrl.append(StringUtils.format("data/customObject/{0}/instance/{1}",
							new String[] { tid, id }));
				}
				return restUrl.toString();
			}
			
			if (tableName.toLowerCase().startsWith("FormData".toLowerCase())) {
				String tid = elementParams.get("tableId");
				if (StringUtils.isEmpty(tid)) {
					return restUrl.toString();
				}
				// FormData post appends "/tid", and delete with an id appends "/tid/datarow/id".
				// Other methods add nothing.
				if (httpMethod.equals("post")){
					restUrl.append("/").append(tid);
				}else if ((httpMethod.equals("delete")) && (!StringUtils.isEmpty(id))){
					restUrl.append("/").append(tid).append("/").append("datarow/").append(id);
				}
				return restUrl.toString();
			}
			
			if (tableName.toLowerCase().startsWith("Event_".toLowerCase())) {
				String tid = elementParams.get("tableId");
				if (StringUtils.isEmpty(tid)) {
					return restUrl.toString();
				}
				if ((httpMethod.equals("delete")) && (!StringUtils.isEmpty(id))) {
					restUrl.append(StringUtils.format("data/eventRegistration/{0}/instance/{1}", new String[] { tid, id }));
				}else if (httpMethod.equals("post")){
					restUrl.append(StringUtils.format("data/eventRegistration/{0}/instance",
							new String[] { tid }));
				}else if (httpMethod.equals("put")){
					restUrl.append(StringUtils.format("data/eventRegistration/{0}/instance/{1}",
							new String[] { tid, id }));
				}
				return restUrl.toString();
			}
			
			// An OptionListElement put takes its id from elementParams "Id", not from the query.
			if (httpMethod.equals("put") && StringUtils.areEqual(tableName, "OptionListElement")) {
                String listId = elementParams.get("Id");
                if (!StringUtils.isEmpty(listId)) {
                	restUrl.append("/").append(listId);
                }
                return restUrl.toString();
            }
			
			if (httpMethod.equals("post") && StringUtils.areEqual(tableName, "ExternalActivity")) {
				restUrl.append("data/activity");
				return restUrl.toString();
			}
			
			// For the remaining tables, put and delete append "/id" when the query gives an id.
			// Post never does.
			if (!httpMethod.equals("post") && (!StringUtils.isEmpty(id))) {
				restUrl.append("/").append(id);
			}
			return restUrl.toString();
		}
		// A get for ExternalActivity with an id returns a direct path. Without an id it falls
		// through to the activity branch, which then requires a contactId.
		if (StringUtils.areEqual(tableName,"ExternalActivity")) {
			if (!StringUtils.isEmpty(id)) {
				restUrl.append("data/activity");
				restUrl.append("/").append(id);
				return restUrl.toString();
			}
		}else if (StringUtils.areEqual(tableName,"EmailDeployment")) {
			if (StringUtils.isEmpty(id)) {
				throw ServiceErrors.create("Core",
						"The ID must be specified when getting EmailDeployment",
						new Object[0]);					
			}else{
				restUrl.append("/").append(id);
			}
			return restUrl.toString();
		}else if(StringUtils.areEqual(tableName, "OptionListElement")) {
			if (StringUtils.isEmpty(id)) {
				throw ServiceErrors.create(
						"Core",
						"The ID must be specified when getting OptionListElement",
						new Object[] {});
			}else{
				restUrl.append(replacePlaceholder("/{0}?depth=" + (StringUtils.isEmpty(depth) ? "complete" : depth),
	    				elementParams.get("Id")));
				return restUrl.toString();
			}
		}
		// Paging: pageSize defaults to 1000 and is capped at 1000. With limit 10 and offset 20,
		// pageSize becomes 30 and no page is sent. With limit 100 and offset 2000, pageSize stays
		// 1000 and page = 2000/1000+1 = 3. Without a limit, the offset is ignored.
		int page = -1;
		int pageSize = StringUtils.toInt(
				elementParams.get("pageSize"), 1000);
		if (pageSize > 1000) {
			pageSize = 1000;
		}
		int offset = StringUtils.toInt(
				elementParams.get("offset"), 0);
		int limit = StringUtils.toInt(
				elementParams.get("limit"), 0);
		if (limit > 0) {
			if (limit + offset < pageSize)
				pageSize = limit + offset;
			if (offset >= pageSize) {
				page = offset / pageSize + 1;
			}
		}
		// Any table name that contains "Activity_" anywhere, or is ExternalActivity, goes to the
		// activity branch at the end.
		if ((!tableName.contains("Activity_"))
				&& (!StringUtils.areEqual(tableName,
						"ExternalActivity"))) {
			// Table-list names return the bare path with no query string.
			if(tableName.equalsIgnoreCase("CustomObjectTable")){
				return restUrl.toString();
			}
			if(tableName.equalsIgnoreCase("FormTable")){
				return restUrl.toString();
			}
			if(tableName.equalsIgnoreCase("EventTable")){
				return restUrl.toString();
			}
			// Account and ContactList with an id and no inCriteria return a single-record path
			// without paging.
			if (tableName.equalsIgnoreCase("Account")) {
				if ((!StringUtils.isEmpty(id))
						&& (StringUtils.isEmpty(elementParams.get("inCriteria")))) {
					restUrl.append("/").append(id);
					return restUrl.toString();
				}
			}
			
			if (tableName.equalsIgnoreCase("ContactList")) {
				if ((!StringUtils.isEmpty(id))
						&& (StringUtils.isEmpty(elementParams.get("inCriteria")))) {
					restUrl.append("/").append(id);
					return restUrl.toString();
				}
			}
			
			// ContactSegmentData needs a SegmentID, which is appended as a path segment.
			if (tableName.equalsIgnoreCase("ContactSegmentData")) {
				String sid = elementParams.get("SegmentID");
				if (StringUtils.isEmpty(sid)) {
					throw ServiceErrors.create("ListColumns",
							"The SegmentID must be specified when getting Segment's Contact.",
							new Object[] { elementParams
									.get("elementName") });
				}
				restUrl.append("/").append(sid);
			}
			String tid = this.elementParams
					.get("tableId");
			// CustomObject, CustomObjectField, EventField, EventData and FormData need "tableId"
			// in the path and throw without it. For Form the tableId is optional.
			if ((tableName
					.equalsIgnoreCase("CustomObject"))
					|| (tableName
							.equalsIgnoreCase("CustomObjectField"))) {
				if (StringUtils.isEmpty(tid)) {
					throw ServiceErrors.create("ListColumns",
							"The schema for the table {0} could not be loaded.",
							new Object[] { this.elementParams
									.get("elementName") });
				}
				restUrl.append("/").append(tid);
				if (tableName.equalsIgnoreCase("CustomObject")) {
					restUrl.append("/instances");
				}
			} else if (tableName
					.equalsIgnoreCase("EventField")) {
				if (StringUtils.isEmpty(tid)) {
					throw ServiceErrors.create("ListColumns",
							"The schema for the table {0} could not be loaded.",
							new Object[] { this.elementParams
									.get("elementName") });
				}
				restUrl.append("/").append(tid);
			} else if (tableName
					.equalsIgnoreCase("EventData")) {
				if (StringUtils.isEmpty(tid)) {
					throw ServiceErrors.create("ListColumns",
							"The schema for the table {0} could not be loaded.",
							new Object[] { this.elementParams
									.get("elementName") });
				}

				restUrl.append("/").append(tid).append("/instances");
			}else if (tableName
					.equalsIgnoreCase("FormData")) {
				if (StringUtils.isEmpty(tid)) {
					throw ServiceErrors.create("ListColumns",
							"The schema for the table {0} could not be loaded.",
							new Object[] { this.elementParams
									.get("elementName") });
				}

				restUrl.append("/").append(tid);
			}else if (tableName
					.equalsIgnoreCase("Form") && (!StringUtils.isEmpty(tid))) {
				restUrl.append("/").append(tid);
			} else if (!Character
					.isDigit(restUrl.charAt(restUrl.length() - 1))) {
				if (restUrl.charAt(restUrl.length() - 1) == 'y') {
					restUrl.replace(restUrl.length() - 1,
							restUrl.length(), "ies");
				} else {
					restUrl.append("s");
				}
			}

			// Tracks whether "?" has been written yet, so each later parameter picks "?" or "&".
			boolean start = true;
			String criteria = this.elementParams
					.get("criteria");
			String orderBy = this.elementParams
					.get("orderBy");
			String lastUpdatedAt = this.elementParams
					.get("lastUpdatedAt");
			String startAt = this.elementParams
					.get("startAt");
			String endAt = this.elementParams
					.get("endAt");
			// FormData never sends criteria. When the URL contains "data", the criteria are
			// rebuilt from the query with buildWhereClause, and the result is sent as "search".
			if ((!StringUtils.isEmpty(criteria))
					&& (!tableName.equalsIgnoreCase("FormData"))) {
				if (StringUtils.containsText(restUrl.toString(), "data", true)) {
					Column[] cols = TableColumns
							.getColumns(connection,
									resolveTableName(tableName));
					ColumnList colList = new ColumnList(cols);
					criteria = criteriaBuilder.buildWhereClause(query, colList, false, true);
				}
				restUrl.append(start ? "?" : "&").append("search=")
						.append(StringUtils.urlEncode(criteria));
				start = false;
			}
			// lastUpdatedAt is sent as Unix seconds from parseToUnixTime, not as the raw text.
			if (!StringUtils.isEmpty(lastUpdatedAt)) {
				restUrl.append(start ? "?" : "&")
						.append("lastUpdatedAt").append("=")
						.append(StringUtils.urlEncode(parseToUnixTime(lastUpdatedAt) + ""));
				start = false;
			}
			if (!StringUtils.isEmpty(startAt)) {
				restUrl.append(start ? "?" : "&")
						.append("startAt").append("=")
						.append(StringUtils.urlEncode(startAt));
				start = false;
			}
			if (!StringUtils.isEmpty(endAt)) {
				restUrl.append(start ? "?" : "&").append("endAt").append("=")
						.append(StringUtils.urlEncode(endAt));
				start = false;
			}
			// count is sent whenever pageSize is positive, so it is sent unless a pageSize of zero
			// or less was configured.
			if (pageSize > 0) {
				restUrl.append(start ? "?" : "&")
						.append("count").append("=")
						.append(pageSize);
				start = false;
			}
			if (!StringUtils.isEmpty(orderBy)) {
				restUrl.append(start ? "?" : "&");
				
				// Tables whose name contains "CustomObject" take the order as "sort". All others
				// take it as "orderBy".
				if (tableName.contains("CustomObject"))
					restUrl.append("sort").append("=");
				else {
					restUrl.append("orderBy").append("=");
				}
				restUrl.append(StringUtils.urlEncode(orderBy));
				start = false;
			}
			if (!StringUtils.isEmpty(depth)) {
				restUrl.append(start ? "?" : "&")
						.append("depth").append("=").append(depth);
				start = false;
			}
			if (page > 0) {
				restUrl.append(start ? "?" : "&").append("page").append("=").append(page);
			}
		} else {
			// Activity reads need a contactId, and the error text differs for ExternalActivity.
			String contactId = elementParams.get("contactId");
			if (StringUtils.isEmpty(contactId)) {
				if (StringUtils.areEqual(tableName,
						"ExternalActivity")) {
					throw ServiceErrors
							.create("Core",
									"The Id or ContactId must be specified when getting external Activity.",
									new Object[0]);
				}
				throw ServiceErrors
						.create("Core",
								"The ContactId must be specified when getting Activities.",
								new Object[0]);
			}

			String activityType;
			if (StringUtils.areEqual(tableName,
					"ExternalActivity")) {
				activityType = "externalActivity";
			} else {
				// The activity type is the text after the first underscore, so
				// "Activity_EmailOpen" gives "EmailOpen".
				activityType = tableName.substring(tableName.indexOf("_") + 1);
			}
			String startAt = elementParams.get("startAt");
			String endAt = elementParams.get("endAt");
			long startAtL;
			// An empty startAt becomes 0.
			if (StringUtils.isEmpty(startAt))
				startAtL = 0L;
			else {
				startAtL = parseToUnixTime(startAt) ;
			}
			// When either HttpTestFile or GenerateHttpTestFile is set, an empty endAt becomes a
			// fixed constant instead of the current time, so the URL is the same from run to run.
			boolean bTestMode = (!StringUtils.isEmpty(connection
					.getProperty("HttpTestFile")))
					|| (!StringUtils.isEmpty(connection
							.getProperty("GenerateHttpTestFile")));

			long endAtL;
			if ((StringUtils.isEmpty(endAt)) && (bTestMode))
				endAtL = 1638238510L;
			else {
				endAtL = parseToUnixTime(endAt);
			}
			restUrl.append("data/activities/contact").append("/")
					.append(contactId).append("/");
			// Campaign membership, matched ignoring case, adds an "automation/" segment. contactId
			// 42 with no startAt gives
			// "data/activities/contact/42/automation/CampaignMembership?startAt=0&endAt=<now>".
			if (activityType.equalsIgnoreCase("campaignmembership")) {
				restUrl.append("automation").append("/");
			}
			restUrl.append(activityType).append("?")
					.append("startAt").append("=")
					.append(startAtL).append("&")
					.append("endAt").append("=").append(endAtL);
			if (page > 0) {
				restUrl.append("&").append("page").append("=").append(page);
			}
		}
		return restUrl.toString();
	}

	// Utility method to set the json properties from input parameters
	public String buildJsonProperties() throws ServiceException {
		// Joins the indexed propertyname/propertyvalue pairs from populateUpdateProperties into
		// one object. A "fields" value is inserted as is, so it must already be JSON text. Every
		// other value goes through quoteJson.
		StringBuffer sb = new StringBuffer();
		sb.append("{");
		boolean first = true;
		for (int i = 0; i < elementParams.count("propertyname"); i++) {
			if (!first) {
				sb.append(",");
			}
			first = false;
			String name = elementParams.getAt("propertyname", i);
			String value = elementParams.getAt("propertyvalue", i);
			if(StringUtils.areEqual(name,"fields")){
			
				sb.append(StringUtils.quoteJson(name)+ ":"+ value);
			}
			else{
			sb.append(StringUtils.quoteJson(name)+ ":"+ StringUtils.quoteJson(value));
			}
		}
		sb.append("}");
		return sb.toString();
	}
	
	// Utility method to set the json body from input parameters
	public String buildJsonBody(String tableName, Hashtable contextParams ) throws ServiceException {
		// The body starts with "type" and, when the query has an id equality, "id". Indexed
		// fieldname/fieldvalue entries are then sorted three ways: numeric names go to a
		// "fieldValues" array, names with "_" become nested paths, and the rest become top-level
		// members.
		StringBuffer json = new StringBuffer();
		json.append("{");
		json.append(StringUtils.quoteJson("type")
				+ ":" + StringUtils.quoteJson(tableName));
		String id = findColumnValue(query, "id");
		if (!StringUtils.isEmpty(id))
			json.append("," + StringUtils.quoteJson("id")
					+ ":" + StringUtils.quoteJson(id));
		Vector columnNames = new Vector();
		Vector columnValues = new Vector();
		JsonBuilder nestedBuilder = new JsonBuilder();
		for (int i = 0; i < elementParams.count("fieldname"); i++) {
			String name = elementParams.getAt("fieldname", i);
			String value = elementParams.getAt("fieldvalue", i);
			// The "nullValue" marker from populateUpdateParams becomes a Java null here before it
			// is quoted.
			if (StringUtils.areEqual(value,
					"nullValue")) {
				value = null;
			}
			// A field in the list removes the context entry of the same lower-cased name, so field
			// values override context values. Context keys must be lower-case to be matched.
			if ((contextParams != null)
					&& (contextParams
							.containsKey(name
									.toLowerCase()))) {
				contextParams.remove(name.toLowerCase());
			}
			if (StringUtils.isNumeric(name)) {
				columnNames.add(name);
				columnValues.add(value);
			}else if (name.contains("_")) {
				// Underscores become path separators on the lower-cased name, so "Html_Content"
				// goes under "/json/html/content".
				nestedBuilder.set(
						"/json/" + StringUtils.replace(name.toLowerCase(), "_", "/"),
						StringUtils.quoteJson(value));
			}else {
				// When quoting gives nothing, an empty JSON string is written instead.
				String restFieldValue = (!StringUtils
						.isEmpty(StringUtils.quoteJson(value)) ? StringUtils
						.quoteJson(value) : "\"\"");
				json.append("," +  StringUtils.quoteJson(name)
						+ ":" + restFieldValue);
			}
		}
		
		// Context entries left over are added with the same three-way split. Their keys are not
		// lower-cased for nested paths.
		if (contextParams != null) {
			Enumeration keys = contextParams.keys();
			String key;
			while (keys.hasMoreElements()) {
				key = (String) keys.nextElement();
				String value = (String) contextParams.get(key);
				
				if (StringUtils.isNumeric(key)) {
					columnNames.add(key);
					columnValues.add(value);
				}else if (key.contains("_")) {
					nestedBuilder.set("/json/" + StringUtils.replace(key, "_", "/"),
							StringUtils.quoteJson(value));
				}else {
					String restFieldValue = (!StringUtils
							.isEmpty(StringUtils.quoteJson(value)) ? StringUtils
							.quoteJson(value) : "\"\"");
					json.append("," + StringUtils.quoteJson(key)
							+ ":" + restFieldValue);
				}			
			}
		}

		// Nested members are written only for the Email table. The builder's output loses its
		// first character and last two, so its members merge into this object.
		if (StringUtils.areEqual("Email", tableName)) {
			String nestedJson = nestedBuilder.toString();
			if (!StringUtils.isEmpty(nestedJson))
				json.append("," + nestedJson.substring(1, nestedJson.length() - 2));
		}

		// Numeric names are sent as {"id":name,"value":value} entries, in the order they were
		// collected.
		if (columnNames.size() > 0) {
			json.append(",");
			json.append(StringUtils.quoteJson("fieldValues")).append(":[");
			for (int i = 0; i < columnNames.size(); i++) {
				String name = (String) columnNames.get(i);
				String value = (String) columnValues.get(i);
				if (i > 0) {
					json.append(",");
				}
				json.append("{")
						.append(StringUtils.quoteJson("id"))
						.append(":")
						.append(StringUtils.quoteJson(name))
						.append(",")
						.append(StringUtils.quoteJson("value"))
						.append(":").append(StringUtils.quoteJson(value))
						.append("}");
			}
			json.append("]");
		}

		json.append("}");
		return json.toString();
	}

	public static String replacePlaceholder(String input, Object value) {
		// Replaces every "{0}" in the input. A null value becomes an empty string.
		return input.replace("{0}", value != null ? value.toString() : "");
	}

	public static DateTime toEasternDaylight(DateTime date) {
		// Adds 4 hours when the instant falls in daylight time for EST5EDT and 5 hours otherwise.
		// The same instance is returned, so any change comes from addHours acting on it.
		TimeZone tz = TimeZone.getTimeZone("EST5EDT");
		if (tz.inDaylightTime(date.toDate())) {
			date.addHours(4);
		} else {
			date.addHours(5);
		}
		return date;
	}

	public static long parseToUnixTime(String date) throws ServiceException {
		long ticks;
		// Empty input uses the current time. Other input is parsed and converted with toUniversal.
		// The result subtracts a fixed tick offset and divides by ten million, using integer
		// division.
		if (StringUtils.isEmpty(date)) {
			ticks = DateTime.now().getTicks();
		} else
			ticks = DateTime
					.parse(date, false, true).toUniversal().getTicks();
		return (ticks - 621355968000000000L) / 10000000L;
	}

	public static DateTime toEasternStandard(DateTime date) {
		// Mirror of toEasternDaylight: it subtracts 4 hours during EST5EDT daylight time and 5
		// hours otherwise, and returns the same instance.
		TimeZone tz = TimeZone.getTimeZone("EST5EDT");
		if (tz.inDaylightTime(date.toDate())) {
			date.addHours(-4);
		} else {
			date.addHours(-5);
		}
		return date;
	}

	protected String buildDurationIso(int timeout) {
		// Builds an ISO 8601 duration from a count of hours. 30 gives "P1DT6H", 24 gives "P1D" and
		// 0 gives "P". A negative count gives "PT1H", and more than 336 hours (14 days) is capped
		// at "P14D".
		if (timeout < 0) {
			return "PT1H";
		}
		if (timeout > 336) {
			return "P14D";
		}
		
		StringBuffer sb = new StringBuffer("P");
		int days = timeout / 24;
		int hours = timeout % 24;
		if (days > 0) {
			sb.append(days).append("D");
		}
		if (hours > 0) {
			sb.append("T").append(hours).append("H");
		}
		return sb.toString();
	}

	// Stores the key-value pair on the connection
	protected void writeProperty(String value, String key) throws ServiceException {
		// The arguments come in value, key order, the reverse of connection.setProperty.
		connection.setProperty(key, value);
	}

	protected static String findColumnValue(QueryStatement queryStatement, String columnName) throws ServiceException {
		// An empty column name, a null query or a query with no select gives null. A null WHERE
		// condition also gives null, because findEqualityValue matches neither node type.
		if((StringUtils.isEmpty(columnName))||(queryStatement == null)){
			return null;
		}
		SelectQuery selectQuery = queryStatement.getSelect();
		if (selectQuery == null) {
			return null;
		}
	
		return findEqualityValue(selectQuery.getTableExpression().getCondition(),columnName);
	}

	// Returns the table named in the query, or the given name when the query
	// names none
	protected String resolveTableName(String fallbackTableName)
			throws ServiceException {
		// The table named in the query wins. The fallback is used only when the query has no
		// select or names no table.
		String tableName = "";
		if ((query != null) && (query.getSelect() != null)) {
			tableName = query.getSelect().getTableName();
		}
		if (!StringUtils.isEmpty(tableName))
			return tableName;
		return fallbackTableName;
	}

	// ----------------
	// Private section for utility methods used by methods in this class

	// Recursively walk the nodes of the criteria expression tree and find an
	// equality expression
	// which contains the target column name. When found, return the value of the
	// equality expression
	private static String findEqualityValue(ExpressionNode criteria,
			String columnName) {
		if (criteria instanceof PredicateNode && ((PredicateNode) criteria).getOperator() == ComparisonOperator.EQUAL) {
			PredicateNode equalityCriteria = (PredicateNode) criteria;
			// Only "column = constant" with the column on the left is matched. The left subtree is
			// searched before the right and the first match wins. Only AND is looked through: an
			// equality under OR does not hold for every row.
			if (((equalityCriteria.getLeft() instanceof SelectItem))
					&& ((equalityCriteria.getRight() instanceof ExpressionNode))) {
				SelectItem column = (SelectItem) equalityCriteria.getLeft();
				ExpressionNode value = equalityCriteria
						.getRight();
				// For example, in "Id = 5 AND Name = 'x'" a search for "Name" fails on the left
				// side, succeeds on the right and returns "x". Inequalities and non-constant right
				// sides give null.
				if ((StringUtils.areEqual(column.getName(), columnName))
						&& (value.isConstant())) {
					return value.getValue().asString(null);
				}
			}
		} else if ((criteria instanceof LogicalNode) && ((LogicalNode) criteria).getOperator() == LogicalOperator.And) {
			LogicalNode compositeCriteria = (LogicalNode) criteria;

			if ((compositeCriteria.getLeft() instanceof ExpressionNode)) {
				String result = findEqualityValue(
						compositeCriteria.getLeft(), columnName);
				if (result != null) {
					return result;
				}
			}

			if ((compositeCriteria.getRight() instanceof ExpressionNode)) {
				String result = findEqualityValue(
						compositeCriteria.getRight(), columnName);
				if (result != null) {
					return result;
				}
			}
		}

		return null;
	}
	
	/**
	 * Writes a serversidefunctionname#/serversidecolumnname# pair for each server function in the
	 * select list. COUNT in non-bulk mode throws. A query with no select returns false and writes
	 * nothing.
	 */
	private boolean extractServerSideFunctions(RequestParams params,
			QueryStatement q, boolean useBulkApi) throws ServiceException {
		boolean hasServerFunction = false;
		if (q.getSelect() != null) {
			for (SelectItem obj : q.getSelect().getSelectItems()) {
				if ((obj instanceof ServerFunctionItem)) {
					ServerFunctionItem serverFunction = (ServerFunctionItem) obj;
					params.set("serversidefunctionname#",
							serverFunction.getName());
					params.set("serversidecolumnname#",
							serverFunction.getColumnName());
					hasServerFunction = true;
				}
			}
			if (params.count("serversidefunctionname") > 0) {
				for (int m = 0; m < params.count("serversidefunctionname"); m++) {
					if ((!useBulkApi) && (StringUtils.areEqual(
							params.getAt("serversidefunctionname", m),
							"COUNT"))) {
						throw ServiceErrors
								.create(
										"ParseQuery",
										"Failed to parse query: '{0}'",
										new Object[] { "The function \"COUNT\" only be supported when using Bulk API." });
					}
				}
			}
		}
		return hasServerFunction;
	}
	
	/**
	 * Returns null unless the table is Contact, the query has a LeadScoringName equality and a
	 * score column or "*" is selected. It then runs a LeadScoringQuery on a copy of the parameters
	 * with Name set, and throws unless exactly one model row comes back.
	 */
	private RequestParams fetchLeadScoringModel(ExportSession session, RequestParams parentParams,
			String tableName,Hashtable<String, String> fieldNameSelect) throws ServiceException{
		
		if (!StringUtils.areEqual(tableName, "Contact")) {
			return null;
		}
		
		String leadScoringName =findColumnValue(query, "LeadScoringName");
		if (StringUtils.isEmpty(leadScoringName)){
			return null;
		}
		if ((!fieldNameSelect.containsKey("*")) && (!fieldNameSelect.containsKey("Rating".toLowerCase()))
			&& (!fieldNameSelect.containsKey("ProfileScore".toLowerCase())) && (!fieldNameSelect.containsKey("EngagementScore".toLowerCase()))) {
			return null;
		}
	
		ResultCollector collector = new ResultCollector();
		
		RequestParams searchParams = QueryCopier.copy(parentParams);

		searchParams.set("Name", leadScoringName);

		session.executeRequestWithOptions(new LeadScoringQuery(), searchParams, collector);
			
		Vector results = collector.results;

		if (results.size() == 0) {
			throw new ServiceException("CoreException",
					"The \"" + leadScoringName + "\" Lead Scoring Model does not exist.");
		} else if (results.size() > 1) {
				throw new ServiceException("CoreException",
						"The more than one Lead Scoring Model are found.");
		}

		return (RequestParams)results.get(0);
	}
	
	/**
	 * Collects the result rows of the nested lead scoring request, in the order they arrive.
	 */
	class ResultCollector implements ResultListener
    {
		 public Vector <RequestParams> results = new Vector <RequestParams>();

        @Override
        public void addResultRow(RequestParams response)
            throws ServiceException
        {
            results.add( response);
        }

    }

	/**
	 * Empty entries are skipped, and the rest are inserted as is with no quoting. ["a", "", "b"]
	 * gives [a,b]. The comma test on length works because the buffer holds only "[" before the
	 * first value.
	 */
	protected static String toJsonArray(Vector list) {
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		for (int i = 0; i < list.size(); i++) {
			String value = (String) list.elementAt(i);
			if (!StringUtils.isEmpty(value)) {
				if (sb.length() > 1) {
					sb.append(",");
				}
				sb.append(value);
			}
		}
		sb.append("]");
		return sb.toString();
	}

	protected static String activityTypeFilter(String tableName)
			throws ServiceException {
		// Maps each supported activity table, ignoring case, to a fixed type filter whose type
		// text can differ from the table name, as with Activity_EmailSubscribe and "Subscribe".
		// Any other table throws.
		if (tableName.equalsIgnoreCase("Activity_EmailClickThrough")) {
			return "'{{Activity.Type}}'='EmailClickthrough'";
		}
		if (tableName.equalsIgnoreCase("Activity_EmailOpen")) {
			return "'{{Activity.Type}}'='EmailOpen'";
		}
		if (tableName.equalsIgnoreCase("Activity_EmailSend")) {
			return "'{{Activity.Type}}'='EmailSend'";
		}
		if (tableName.equalsIgnoreCase("Activity_EmailSubscribe")) {
			return "'{{Activity.Type}}'='Subscribe'";
		}
		if (tableName.equalsIgnoreCase("Activity_EmailUnsubscribe")) {
			return "'{{Activity.Type}}'='Unsubscribe'";
		}
		if (tableName.equalsIgnoreCase("Activity_FormSubmit")) {
			return "'{{Activity.Type}}'='FormSubmit'";
		}
		if (tableName.equalsIgnoreCase("Activity_WebVisit")) {
			return "'{{Activity.Type}}'='WebVisit'";
		}
		if (tableName.equalsIgnoreCase("Activity_Bounceback")) {
			return "'{{Activity.Type}}'='Bounceback'";
		}
		if (tableName.equalsIgnoreCase("Activity_PageView")) {
			return "'{{Activity.Type}}'='PageView'";
		}
		if (tableName.equalsIgnoreCase("ExternalActivity")) {
			return "'{{Activity.Type}}'='ExternalActivity'";
			
		}
		throw ServiceErrors
				.create("export data",
						"The entity {0} is not supported when using the Bulk API.",
						new Object[] { tableName });
	}

	protected static String pendingStatusCriteria(String campaignId,
			String campaignStep) throws ServiceException {
		// Campaign id 10 and step 3 give STATUS('{{ActionInstance(10).Execution[3]}}') =
		// 'pending'.
		StringBuffer statementStatus = new StringBuffer();
		statementStatus.append(
				"STATUS('{{ActionInstance(").append(campaignId)
				.append(").Execution[").append(campaignStep)
				.append("]}}') = 'pending'");
		return statementStatus.toString();
	}

	protected static String formatDateValue(String value, String type,
			boolean useBulkApi) throws ServiceException {
		// Empty values are returned unchanged. In bulk mode only "datetime" values are
		// reformatted, using the configured source datetime format. In non-bulk mode "datetime"
		// and "date" become timestamp strings. Other types pass through unchanged.
		String outValue = value;
		DateTime dt;
		if (StringUtils.isEmpty(value))
			outValue = value;
		else if (useBulkApi) {
			if (StringUtils.areEqual("datetime", type)) {
				dt = DateTime.parse(value, true, true);
				outValue = dt.format(ConnectorSettings.current
						.getString(SettingKey.SourceDatetimeStringFormat));
			}
		} else if (StringUtils.areEqual("datetime", type)) {
			dt = DateTime.parse(value, false, true);
			outValue = dt.getTimestamp() + "";
		} else if (StringUtils.areEqual("date", type)) {
			dt = DateTime.parse(value, false, true);
			outValue = dt.getTimestamp() + "";
		}

		return outValue;
	}

}
