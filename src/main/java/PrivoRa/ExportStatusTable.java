/*
 * Defines the nine-column status table for exports and looks up one status row per query, source
 * and destination. The create method returns a new instance holding the connection, session,
 * context and settings, which sync, queryStatus and getValue then use. queryStatus matches rows on
 * the query text with its WHERE condition removed, so queries that differ only in their filters
 * share a row. getValue maps key-column names to positions in the fetched row, in the same order
 * as COLUMNS.
 */
package PrivoRa;

import java.sql.Types;

/**
 * Export status table.
 */
class ExportStatusTable extends StatusTableBase {
    /**
     * The order here sets both the select list built in queryStatus and the row indexes read in
     * getValue (Source at 0 through Other at 8), so reordering entries means changing getValue as
     * well.
     */
    private static Column[] COLUMNS = {
        new Column(1, "", "", "", "", "Source", null,
            12, 4000, -1, -1, false, false, false,
            true, true, false, false, null, null, null),
        new Column(2, "", "", "", "", "Destination", null,
            12, 4000, -1, -1, false, false, false,
            true, true, false, false, null, null, null),
        new Column(3, "", "", "", "", "Query", null,
            12, 4000, -1, -1, false, false, false,
            true, true, false, false, null, null, null),
        new Column(4, "", "", "", "", "LastModTime", null,
            93, 20, -1, -1, false, false, false,
            true, true, false, false, null, null, null),
        new Column(5, "", "", "", "", "LastRunTime", null,
            93, 20, -1, -1, false, false, false,
            true, true, false, false, null, null, null),
        new Column(6, "", "", "", "", "Status", null,
            12, 1, -1, -1, false, false, false,
            true, true, false, false, null, null, null),
        new Column(7, "", "", "", "", "Info", null,
            12, 4000, -1, -1, false, false, false,
            true, true, false, false, null, null, null),
        new Column(8, "", "", "", "", "AffectedRows", null,
            4, 11, 10, 0, false, false, false,
            true, true, false, false, null, null, null),
        new Column(9, "", "", "", "", "Other", null,
            12, 4000, -1, -1, false, false, false,
            true, true, false, false, null, null, null)
    };

    /**
     * Builds a context for the given table name that carries this table's fixed column
     * definitions.
     */
    static StatusTableContext newContext(String tableName) {
        return new StatusTableContext(tableName, COLUMNS);
    }

    /**
     * These fields are set only by create: sync and queryStatus use session and context, and
     * getValue uses connection, so those methods expect an instance returned by create.
     */
    private Connection connection;
    private DbSession session;
    private ReplicationSettings settings;
    private StatusTableContext context;

    @Override
    public boolean isCurrentTable() {
        // True whenever the registry's current table is any ExportStatusTable, not necessarily
        // this instance.
        return (StatusTableRegistry.getCurrent() instanceof ExportStatusTable);
    }

    @Override
    public boolean matchesColumns(Column[] columns) {
        return columnsMatch(COLUMNS, columns);
    }

    @Override
    public StatusTableBase create(Connection connection, DbSession session, StatusTableContext context, ReplicationSettings settings) {
        ExportStatusTable table = new ExportStatusTable();

        table.connection = connection;
        table.session = session;
        table.context = context;
        table.settings = settings;

        return table;
    }

    @Override
    public void sync() throws Exception {
        StatusTableStore.ensureTable(this.session, this.context, false);
    }

    @Override
    public StatusRecord queryStatus(SelectQuery query, String source,
            String destination) throws Exception {
        // Every column is selected in COLUMNS order, so the fetched row lines up with the indexes
        // used in getValue.
        String sql = StringUtils.format("SELECT {0} FROM {1}",
                new String[] { joinColumnNames(COLUMNS),
                    this.context.getTableName() });
        boolean hasSource = (source != null);
        boolean hasDestination = (destination != null);
        ParameterList values = new ParameterList();
        // The stored Query value is the query rendered without its WHERE condition, so two queries
        // that differ only in their condition look up the same row.
        String queryStatement = cloneWithoutFilters(query);

        // With both values given, a row whose Destination is NULL also matches, so a row stored
        // without a destination is still found.
        if (hasSource && hasDestination) {
            sql += " WHERE Query = @p1 AND Source = @p2 AND (Destination = @p3 OR Destination IS NULL)";
            values.add(new QueryParameter("p1", Types.VARCHAR, queryStatement));
            values.add(new QueryParameter("p2", Types.VARCHAR, source));
            values.add(new QueryParameter("p3", Types.VARCHAR, destination));
        } else if (hasSource) {
            // A source alone requires a NULL Destination. With no source, a given destination is
            // ignored and the else branch requires both columns to be NULL.
            sql += " WHERE Query = @p1 AND Source = @p2 AND Destination IS NULL";
            values.add(new QueryParameter("p1", Types.VARCHAR, queryStatement));
            values.add(new QueryParameter("p2", Types.VARCHAR, source));
        } else {
            sql += " WHERE Query = @p1 AND Source IS NULL AND Destination IS NULL";
            values.add(new QueryParameter("p1", Types.VARCHAR, queryStatement));
        }

        Object row[] = fetchRow(this.session, sql, values);

        // When no row comes back, null is returned instead of a record.
        if (row != null) {
            StatusRecord record = new StatusRecord(COLUMNS, row);

            // The record keeps a link to this table and to the original query with its filters,
            // not the stripped text used for matching.
            record.setTable(this);
            record.setQuery(query);

            return record;
        }

        return null;
    }

    @Override
    public Object getValue(String keyColumn, StatusRecord record) throws Exception {
        // _id combines the replicate id derived from the record's key with the connection's app id
        // and instance id.
        if (keyColumn.equals("_id")) {
            String appId = ReplicationIds.getAppId(this.connection);
            String instanceId = ReplicationIds.getInstanceId(this.connection);

            return ReplicationIds.buildRecordId(ReplicationIds.toReplicateId(record.getReplicateKey()), appId, instanceId);
        } else if (keyColumn.equals("ReplicateId")) {
            return ReplicationIds.toReplicateId(record.getReplicateKey());
        } else if (keyColumn.equals("Source")) {
            return record.values[0];
        } else if (keyColumn.equals("Destination")) {
            // A NULL Destination is reported as the connection's instance id instead of null.
            if (record.values[1] == null) {
                return ReplicationIds.getInstanceId(this.connection);
            } else {
                return record.values[1];
            }
        } else if (keyColumn.equals("Query")) {
            return record.values[2];
        } else if (keyColumn.equals("LastModTime")) {
            return record.values[3];
        } else if (keyColumn.equals("LastRunTime")) {
            return record.values[4];
        } else if (keyColumn.equals("Status")) {
            return record.values[5];
        } else if (keyColumn.equals("Info")) {
            return record.values[6];
        } else if (keyColumn.equals("AffectedRows")) {
            return record.values[7];
        } else if (keyColumn.equals("Other")) {
            return record.values[8];
        } else {
            throw new Exception("Unknown status table field.");
        }
    }

    /**
     * Clones the provided data query, without filters, and returns
     *   it as a string.
     *
     * @param query Data query.
     * @return Resulting query string.
     * @throws Exception
     */
    private static String cloneWithoutFilters(SelectQuery query) throws Exception {
        SelectQuery queryClone;

        queryClone = query.clone();
        // Only the clone's condition is cleared before it is converted to a statement and rendered
        // as text.
        queryClone.getTableExpression().setCondition(null);

        return ReplicationIds.statementToString(ReplicationIds.toStatement(queryClone));
    }
}
