/*
 * Supplies column metadata for tables from two sources. A static block loads the tables.csv
 * resource once, at class load, into a case-insensitive map. describe consults that map first and
 * otherwise runs EloquaSchemaProvider in a fresh OperationSession bound to the connection, turning
 * each committed row into a Column. listTables issues REST GETs for three kinds of service assets,
 * and the remaining helpers map type names, pull assigned values out of statements and spot
 * bulk-only tables.
 */
package PrivoRa;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The columns of the tables: those EloquaSchemaProvider describes come from the service, the
 * other tables the driver routes from the schema data file tables.csv (one line per column:
 * table, column, type, internal name and bulk statement).
 */
public final class TableColumns {
	/**
	 * Keyed by table name with CASE_INSENSITIVE_ORDER, so "contact" and "Contact" find the same
	 * list; each list keeps the file's line order.
	 */
	private static final Map<String, List<Column>> FILE = new TreeMap<String, List<Column>>(String.CASE_INSENSITIVE_ORDER);

	static {
		try (BufferedReader r = new BufferedReader(new InputStreamReader(TableColumns.class.getResourceAsStream("tables.csv"),
				StandardCharsets.UTF_8))) {
			for (String line = r.readLine(); line != null; line = r.readLine()) {
				String[] f = StringUtils.split(line, ",");
				// Comment lines and lines with fewer than five comma-separated fields are skipped.
				if (f.length < 5 || line.startsWith("#")) {
					continue;
				}
				int type = toSqlType(f[2]);
				// The column size is the first of resolveSizes' defaults: a "long" column gets 19,
				// and an unknown type name falls to VARCHAR and gets 2000.
				Column c = new Column(f[1], type, TypeMapper.resolveSizes(null, type, null, null, null, false)[0]);
				// An empty internal name field falls back to the column name.
				c.setProperty("internalcolumnname", f[3].isEmpty() ? f[1] : f[3]);
				c.setProperty("statement", f[4]);
				FILE.computeIfAbsent(f[0], k -> new ArrayList<Column>()).add(c);
			}
		} catch (IOException e) {
			// A read failure aborts class initialisation, so the class is unusable rather than
			// partly loaded.
			throw new IllegalStateException(e);
		}
	}

	private TableColumns() {
	}

	public static Column[] getColumns(Schema s, String table) throws ServiceException {
		return s.listColumns(table);
	}

	/**
	 * Describes a table for the connection: from the schema data file, or else through
	 * EloquaSchemaProvider, one column per row it commits.
	 */
	static Column[] describe(Connection c, String table) throws ServiceException {
		// Tables listed in the file never reach the service.
		List<Column> listed = FILE.get(table);
		if (listed != null) {
			return listed.toArray(new Column[0]);
		}
		OperationSession s = new OperationSession();
		// The session gets the connection both as an object value and through its properties
		// copied into the header row, plus the table name, before the provider runs.
		s.putObjectValue("connection", c);
		c.copyProperties(s.getHeaderRow());
		s.getHeaderRow().set("tableName", table);
		new EloquaSchemaProvider().executeOperation(s);
		List<Column> cols = new ArrayList<Column>();
		for (RequestParams row : s.getCommittedRows()) {
			int type = toSqlType(row.get("DataTypeName"));
			Column col = new Column(row.get("columnname"), type, TypeMapper.resolveSizes(null, type, null, null, null, false)[0]);
			// Every field of the row, not just name and type, is kept as a column property.
			for (String n : row.names()) {
				col.setProperty(n, row.get(n));
			}
			cols.add(col);
		}
		// A table the service returns no rows for is an error, not an empty table.
		if (cols.isEmpty()) {
			throw ServiceErrors.create("ListColumns", "The schema for the table {0} could not be loaded.", table);
		}
		return cols.toArray(new Column[0]);
	}

	/** The java.sql.Types type of a schema type name. */
	static int toSqlType(String name) {
		// Matching ignores case and null is treated like an unknown name, so any unrecognised
		// type, such as "text", becomes VARCHAR.
		switch (name == null ? "" : name.toLowerCase()) {
		case "long":
			return Types.BIGINT;
		case "datetime":
		case "timestamp":
			return Types.TIMESTAMP;
		case "date":
			return Types.DATE;
		case "double":
			return Types.DOUBLE;
		case "bool":
		case "boolean":
			return Types.BOOLEAN;
		case "int":
			return Types.INTEGER;
		default:
			return Types.VARCHAR;
		}
	}

	/** The text of the value an INSERT or UPDATE assigns to column, or null. */
	public static String getValue(SelectItemList items, String column) {
		// Items are scanned in order and the first whose name or alias equals column, ignoring
		// case, wins; its value's text uses null as the default.
		for (Object o : items) {
			SelectItem item = (SelectItem) o;
			if (item.getName().equalsIgnoreCase(column) || item.getAlias().equalsIgnoreCase(column)) {
				return item.getValue().asString(null);
			}
		}
		return null;
	}

	/** True for the tables only the bulk API serves. */
	public static boolean isBulkTarget(SelectQuery q) {
		// A null query is never a bulk target.
		return q != null && (StringUtils.areEqual(q.getTableName(), "LeadScoringModel")
				|| StringUtils.areEqual(q.getTableName(), EloquaConstants.ENTITY_NAME));
	}

	/** The custom objects, forms and events of the service, by their prefixed names, with their ids. */
	static SchemaColumnList listTables(Connection c) throws ServiceException {
		OperationSession s = new OperationSession();
		s.putObjectValue("connection", c);
		RequestParams p = s.getHeaderRow();
		RequestBuilder.apply(s, p, false);
		// kinds holds pairs of asset path and name prefix; the custom object prefix comes from the
		// CustomObjectPrefix connection property and falls back to Custom_ when that is empty.
		String prefix = c.getProperty("CustomObjectPrefix");
		String[] kinds = { "assets/customObjects", StringUtils.isEmpty(prefix) ? "Custom_" : prefix, "assets/forms", "Form_",
				"assets/eventRegistrations", "Event_" };
		SchemaColumnList tables = new SchemaColumnList();
		for (int k = 0; k < kinds.length; k += 2) {
			// One GET per kind with count=1000 under baseUrl; each element of /json/elements
			// becomes a table named prefix plus its name, so a form called Signup is listed as
			// Form_Signup, with the element id alongside.
			for (JsonNode o : RestRequestStep.parse("/json/elements", RestRequestStep.send(p, "GET", p.get("baseUrl") + kinds[k] + "?count=1000", null))) {
				tables.add(new SchemaColumn(kinds[k + 1] + JsonResultReader.value(o, "name"), JsonResultReader.value(o, "id")));
			}
		}
		return tables;
	}
}
