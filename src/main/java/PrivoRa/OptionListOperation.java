/*
 * Runs SQL-style statements against option lists: a search, an update or an append, chosen by the
 * session's operation column. Updates and appends build a JSON body with a name and an elements
 * array of type, displayName and value, store it as uploadData, and send it with this object as
 * the result listener. In the INSERT/UPDATE ... SELECT forms, all rows of the sub-select go into
 * one body, pendingCount holds the row count and newId the returned id, and emitResultInfo then
 * writes that many success rows. Searches stream rows from a cursor into the session.
 */
package PrivoRa;

import java.util.HashMap;
import java.util.Vector;

public class OptionListOperation extends EloquaExportQuery implements Operation, ResultListener {

	/**
	 * this.session, query and elementParams are read only after startExport has run.
	 */
	@Override
	public void executeOperation(ExportSession session) throws ServiceException {
		startExport(session, false);
		String operation = this.session.getColumnValue("operation");
		if (StringUtils.isEmpty(operation)) {
			throw ServiceErrors.create("Operation",
					"No operation was specified for executeOperation.");
		}
		applyElementParams(this.elementParams, true);
		String elementName = elementParams.get("elementName");
		// A true flag is rejected before any branch runs, so every path below works with
		// useBulkApi false.
		boolean useBulkApi = resolveBulkApiFlag(elementParams, elementName);
		if (useBulkApi)
			throw ServiceErrors
					.create("Method",
							"The bulk operation is not supported in REST API. Set the UseBulkAPI property to True.");
		if (operation.equals("eloquaSearch")) {
			// Search depth defaults to complete when not given; a value the caller supplies is
			// kept.
			if (elementParams.get("depth") == null) {
				elementParams.set("depth", "complete");
			}
			// Statements whose table expression joins tables are rejected before any request is
			// made.
			if (query.getTableExpression() != null && query.getTableExpression().hasJoin()) {
				throw new ServiceException("Method",
						"The keyword 'JOIN' is not supported.");
			}
			populateRequestParams(elementParams, useBulkApi, elementName);
			ResultCursor cursor = this.session.openCursor(new SearchOperation(),
					this.elementParams);
			// Timeout is the BulkQueryTimeout setting in minutes plus one, converted to seconds;
			// the default 25 gives 26 * 60 = 1560 seconds.
			int nTimeout = StringUtils.toInt(
					elementParams.get("BulkQueryTimeout"), 25) + 1;
			cursor.setTimeout(nTimeout * 60);
			// One worker feeds the cursor, and drainCursor then passes every row to the session
			// before the cursor is closed.
			cursor.startWorkers(1);
			drainCursor(cursor);
			cursor.close();
		} else if (operation.equals("eloquaUpdateRow")) {
			// query.getSelect() holds the whole statement; an UPDATE with a nested select takes
			// the batch path, and anything else takes the single-row path.
			SelectQuery subquery = query.getSelect();
			// The UPDATE ... SELECT form sends all fetched rows in one request. pendingSelect
			// makes addResultRow record the returned id.
			if (subquery instanceof UpdateStatement && ((UpdateStatement) subquery).getSelect() != null) {
				pendingSelect = true;
				buildUpdateData(elementParams, (((UpdateStatement) subquery)
						.getSelect()));
				// id_ was taken from the first fetched row by buildUpdateData.
				elementParams.set("id", id_);
				this.session.executeRequestWithOptions(new UpdateOperation(),
						elementParams, this);
				// Writes one result row per fetched record, using the id captured by addResultRow, if
				// any.
				emitResultInfo(newId, pendingCount);
			} else {
				buildUpdateRecord(elementParams);
				// id_ was set from the statement by buildUpdateRecord; this single-row path
				// reports only through addResultRow and writes no LastResultInfo rows.
				elementParams.set("id", id_);
				this.session.executeRequestWithOptions(new UpdateOperation(),
						elementParams, this);
			}
		} else if (operation.equals("eloquaAppendRow")) {
			SelectQuery subquery = query.getSelect();
			if (subquery instanceof InsertStatement && ((InsertStatement) subquery).getSelect() != null) {
				// Same batch handling as the update path: addResultRow keeps any non-empty id from
				// the result rows.
				pendingSelect = true;
				buildUploadData(elementParams, (((InsertStatement) subquery)
						.getSelect()));
				this.session.executeRequestWithOptions(new CreateOperation(),
						elementParams, this);
				emitResultInfo(newId, pendingCount);
			} else {
				buildAppendData(elementParams);
				this.session.executeRequestWithOptions(new CreateOperation(),
						elementParams, this);
			}
		} else {
			// Any other operation name is an error, including names that differ only in case,
			// since equals is case-sensitive.
			throw ServiceErrors.create("Operations",
					"The following operation is not supported: {0}", operation);
		}
	}

	/**
	 * Calls writeTo once for each row that next returns, and stops at the first null.
	 */
	private void drainCursor(ResultCursor cursor) throws ServiceException {
		while (cursor.next() != null) {
			cursor.writeTo(this.session);
		}
	}

	/**
	 * Result callback from executeRequestWithOptions. Outside the select forms it only commits the
	 * session; in those forms it also records each non-empty id, so when there are several
	 * callbacks the last id wins.
	 */
	@Override
	public void addResultRow(RequestParams params) throws ServiceException {
		if (pendingSelect) {
			if (!StringUtils.isEmpty(params.get("id"))) {
				newId = params.get("id");
			}
			
		}
		session.commit();
	}

	@Override
	public String getDescription() {
		return null;
	}

	/**
	 * State shared by the build methods and the callback: name_ and id_ hold the list name and id
	 * from the last build, pendingSelect marks the select form, pendingCount is the number of
	 * fetched rows and newId is the id from the last result row.
	 */
	private String name_;
	private String id_;
	private Vector results = new Vector();
	private boolean pendingSelect;
	private int pendingCount;
	private String newId;

	/**
	 * Runs the sub-select and builds one create body from all its rows. Every row must match the
	 * first row's name by StringUtils.isSame and supply type, displayName and value. With no rows
	 * it returns without setting uploadData or pendingCount. Two rows named Colors give
	 * {"name":"Colors","elements":[{...},{...}]}.
	 */
	private void buildUploadData(RequestParams params, SelectQuery query)
			throws ServiceException {
		RequestParams[] records = fetchRecords(query.getTableExpression().toSql());
		if (!(records != null && records.length != 0)) {
			return;
		}
		// pendingCount is set only once rows are known to exist.
		this.pendingCount = records.length;
		StringBuffer data = new StringBuffer();
		data.append("{");
		String pendingName = records[0].get("name");
		this.name_ = pendingName;
		if (StringUtils.isEmpty(pendingName))
			throw ServiceErrors.create("OptionListElement",
					"The Column '{0}' value is missing for table OptionListElement.",
					"Name");
		data.append("\"name\"");
		data.append(":");
		data.append(StringUtils.quoteJson(pendingName));
		data.append(",");
		data.append("\"elements\"");
		data.append(":[");
		for (int i = 0; i < records.length; ++i) {
			String value;
			RequestParams record = records[i];
			if (!StringUtils.isSame(pendingName,
					record.get("name")))
				throw ServiceErrors.create("OptionListElement",
						"The Column '{0}' value is not consistent for table OptionListElement.",
						"Name");
			// A comma goes before every element but the first, so the array stays valid JSON.
			if (i > 0)
				data.append(",");
			String type = record.get("type");
			if (StringUtils.isEmpty(type))
				throw ServiceErrors.create("OptionListElement",
						"The Column '{0}' value is missing for table OptionListElement.",
						"Type");
			data.append("{");
			data.append("\"type\"");
			data.append(":");
			data.append(StringUtils.quoteJson(type));
			data.append(",");
			value = record.get("displayName");
			if (StringUtils.isEmpty(value))
				throw ServiceErrors.create("OptionListElement",
						"The Column '{0}' value is missing for table OptionListElement.",
						"DisplayName");
			data.append("\"displayName\"");
			data.append(":");
			data.append(StringUtils
					.quoteJson(record.get("displayName")));
			data.append(",");
			value = record.get("value");
			if (StringUtils.isEmpty(value))
				throw ServiceErrors.create("OptionListElement",
						"The Column '{0}' value is missing for table OptionListElement.",
						"Value");
			data.append("\"value\"");
			data.append(":");
			data.append(StringUtils.quoteJson(record.get("value")));
			data.append("}");
		}
		data.append("]");
		data.append("}");
		params.set("uploadData", data.toString());
	}

	/**
	 * Single-row insert: reads name, type, displayName and value from the statement's select items
	 * and builds a body with a one-element elements array; an empty value for any of them throws
	 * before anything is sent.
	 */
	private void buildAppendData(RequestParams params) throws ServiceException {
		SelectItemList selectItems = this.query.getSelect().getSelectItems();

		StringBuffer body = new StringBuffer();
		body.append("{");
		String value = TableColumns.getValue(selectItems, "name");
		if (StringUtils.isEmpty(value)) {
			throw ServiceErrors
					.create("OptionListElement",
							"The Column '{0}' value is missing for table OptionListElement.",
							"Name");
		}
		body.append("\"name\"");
		body.append(":");
		body.append(StringUtils.quoteJson(value));
		body.append(",");

		body.append("\"elements\"");
		body.append(":[{");

		value = TableColumns.getValue(selectItems, "type");
		if (StringUtils.isEmpty(value)) {
			throw ServiceErrors
					.create("OptionListElement",
							"The Column '{0}' value is missing for table OptionListElement.",
							"Type");
		}
		body.append("\"type\"");
		body.append(":");
		body.append(StringUtils.quoteJson(value));
		body.append(",");
		value = TableColumns.getValue(selectItems, "displayName");
		if (StringUtils.isEmpty(value)) {
			throw ServiceErrors
					.create("OptionListElement",
							"The Column '{0}' value is missing for table OptionListElement.",
							"DisplayName");
		}
		body.append("\"displayName\"");
		body.append(":");
		body.append(StringUtils.quoteJson(value));
		body.append(",");
		value = TableColumns.getValue(selectItems, "value");
		if (StringUtils.isEmpty(value)) {
			throw ServiceErrors
					.create("OptionListElement",
							"The Column '{0}' value is missing for table OptionListElement.",
							"value");
		}
		body.append("\"value\"");
		body.append(":");
		body.append(StringUtils.quoteJson(value));
		body.append("}]");
		body.append("}");

		params.set("uploadData", body.toString());
	}

	/**
	 * Works like buildUploadData but also requires a non-empty id, requires every row to match the
	 * first row's id and name, and puts id ahead of name in the body.
	 */
	private void buildUpdateData(RequestParams tableParams, SelectQuery subquery)
			throws ServiceException {
		RequestParams[] elements = fetchRecords(subquery.getTableExpression().toSql());
		if (!(elements != null && elements.length != 0)) {
			return;
		}
		this.pendingCount = elements.length;
		// id_ and name_ are assigned before their checks, so they keep the first row's values even
		// when a later check throws.
		this.id_ = elements[0].get("id");
		if (StringUtils.isEmpty(this.id_)) {
			throw ServiceErrors
					.create("OptionListElement",
							"The Column '{0}' value is missing for table OptionListElement.",
							"Id");
		}
		this.name_ = elements[0].get("name");
		if (StringUtils.isEmpty(this.name_)) {
			throw ServiceErrors
					.create("OptionListElement",
							"The Column '{0}' value is missing for table OptionListElement.",
							"Name");
		}
		StringBuffer data = new StringBuffer();
		data.append("{");
		data.append("\"id\"");
		data.append(":");
		data.append(StringUtils.quoteJson(this.id_));
		data.append(",");
		data.append("\"name\"");
		data.append(":");
		data.append(StringUtils.quoteJson(this.name_));
		data.append(",");

		data.append("\"elements\"");
		data.append(":[");
		for (int i = 0; i < elements.length; ++i) {
			String value;
			RequestParams record = elements[i];
			if (!StringUtils.isSame(this.name_,
					record.get("name")))
				throw ServiceErrors.create("OptionListElement",
						"The Column '{0}' value is not consistent for table OptionListElement.",
						"Name");
			if (!StringUtils.isSame(this.id_,
					record.get("id")))
				throw ServiceErrors.create("OptionListElement",
						"The Column '{0}' value is not consistent for table OptionListElement.",
						"Id");
			if (i > 0)
				data.append(",");
			value = record.get("type");
			if (StringUtils.isEmpty(value))
				throw ServiceErrors.create("OptionListElement",
						"The Column '{0}' value is missing for table OptionListElement.",
						"Type");
			data.append("{");
			data.append("\"type\"");
			data.append(":");
			data.append(StringUtils.quoteJson(value));
			data.append(",");
			value = record.get("displayName");
			if (StringUtils.isEmpty(value))
				throw ServiceErrors.create("OptionListElement",
						"The Column '{0}' value is missing for table OptionListElement.",
						"DisplayName");
			data.append("\"displayName\"");
			data.append(":");
			data.append(StringUtils
					.quoteJson(value));
			data.append(",");
			value = record.get("value");
			if (StringUtils.isEmpty(value))
				throw ServiceErrors.create("OptionListElement",
						"The Column '{0}' value is missing for table OptionListElement.",
						"Value");
			data.append("\"value\"");
			data.append(":");
			data.append(StringUtils.quoteJson(record.get("value")));
			data.append("}");
		}
		data.append("]");
		data.append("}");
		tableParams.set("uploadData", data.toString());
	}

	/**
	 * Single-row update: the id comes from findColumnValue on the query, and name, type,
	 * displayName and value come from the select items; together they fill a body with id, name
	 * and a one-element elements array.
	 */
	private void buildUpdateRecord(RequestParams tableParams)
			throws ServiceException {
		SelectItemList selectItems = this.query.getSelect().getSelectItems();
		StringBuffer data = new StringBuffer();
		data.append("{");
		String value = findColumnValue(query, "id");
		id_ = value;
		if (StringUtils.isEmpty(value)) {
			throw ServiceErrors
					.create("OptionListElement",
							"The Column '{0}' value is missing for table OptionListElement.",
							"Id");
		}
		data.append("\"id\"");
		data.append(":");
		data.append(StringUtils.quoteJson(value));
		data.append(",");

		value = TableColumns.getValue(selectItems, "name");
		name_ = value;
		if (StringUtils.isEmpty(value)) {
			throw ServiceErrors
					.create("OptionListElement",
							"The Column '{0}' value is missing for table OptionListElement.",
							"Name");
		}
		data.append("\"name\"");
		data.append(":");
		data.append(StringUtils.quoteJson(value));
		data.append(",");

		data.append("\"elements\"");
		value = TableColumns.getValue(selectItems, "type");
		if (StringUtils.isEmpty(value)) {
			throw ServiceErrors
					.create("OptionListElement",
							"The Column '{0}' value is missing for table OptionListElement.",
							"Type");
		}
		data.append(":[{");
		data.append("\"type\"");
		data.append(":");
		// After its check, each value is read again from the select items for the body.
		data.append(StringUtils.quoteJson(TableColumns.getValue(selectItems, "type")));
		data.append(",");
		value = TableColumns.getValue(selectItems, "displayName");
		if (StringUtils.isEmpty(value)) {
			throw ServiceErrors
					.create("OptionListElement",
							"The Column '{0}' value is missing for table OptionListElement.",
							"DisplayName");
		}
		data.append("\"displayName\"");
		data.append(":");
		data.append(StringUtils.quoteJson(TableColumns
				.getValue(selectItems, "displayName")));
		data.append(",");
		value = TableColumns.getValue(selectItems, "value");
		if (StringUtils.isEmpty(value)) {
			throw ServiceErrors
					.create("OptionListElement",
							"The Column '{0}' value is missing for table OptionListElement.",
							"Value");
		}
		data.append("\"value\"");
		data.append(":");
		data.append(StringUtils.quoteJson(TableColumns
				.getValue(selectItems, "value")));
		data.append("}]");
		data.append("}");
		tableParams.set("uploadData", data.toString());
	}

	/**
	 * Creates LastResultInfo with no declared columns, then adds number rows. Each row maps
	 * Success to True and ErrorStatusCode, ErrorMessage, ErrorDescription and AffectedRows to
	 * empty strings at columns 0 to 4. With number 0 the table is created but holds no rows. Any
	 * store failure is rethrown as a ServiceException carrying its message.
	 */
	private void emitResultInfo(String resultId, int number)
			throws ServiceException {
		ResultInfoStore resultInfoTable = connection.getResultInfoStore();
		Column[] columns = new Column[0];
		try {
			resultInfoTable.createTable("LastResultInfo");
			resultInfoTable.setColumns(columns);
		} catch (Exception ex) {
			throw new ServiceException("", ExceptionUtils.getMessage(ex));
		}
		for (int i = 0; i < number; i++) {
			RequestParams resultInfo = QueryCopier.createRowset();
			resultInfo.setNewRow(true);
			// The map and values are rebuilt for each row, so every row is a separate object with
			// the same layout.
			HashMap colMap = new HashMap();
			Vector values = new Vector();
			int columnId = 0;
			colMap.put("Success", columnId++);
			colMap.put("ErrorStatusCode", columnId++);
			colMap.put("ErrorMessage", columnId++);
			colMap.put("ErrorDescription", columnId++);
			colMap.put("AffectedRows", columnId++);

			values.add("True");
			values.add("");
			values.add("");
			values.add("");
			values.add("");

			// The id goes in column 5 only when non-empty; for example, newId 42 with pendingCount
			// 3 gives three rows that each end in 42.
			if (!StringUtils.isEmpty(resultId)) {
				colMap.put("id", columnId++);
				values.add(resultId);
			}

			resultInfo.setColumnMap(colMap);
			resultInfo.setRowData(values);
			try {
				resultInfoTable.addRow("LastResultInfo", resultInfo);
			} catch (Exception ex) {
				throw new ServiceException("", ExceptionUtils.getMessage(ex));
			}
		}
	}
}
