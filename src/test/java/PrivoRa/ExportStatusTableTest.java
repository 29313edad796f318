/*
 * Runs ExportStatusTable against an in-memory H2 database. The first test syncs the table, inserts
 * raw rows through named @p parameters, and reads them back through queryStatus and getValue. The
 * second test shows that sync refuses a same-named table with another layout, and that unbound
 * parameters fail. StatusTableRegistry holds static state, so each test registers its own factory
 * before creating a table.
 */
package PrivoRa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import org.junit.jupiter.api.Test;

class ExportStatusTableTest {
	static SelectQuery query(String sql) throws Exception {
		return QueryStatement.parse(sql).getSelect();
	}

	@Test
	void keepsAndReadsStatusRows() throws Exception {
		DbSession db = new DbSession(DriverManager.getConnection("jdbc:h2:mem:"));
		// The InstanceId property is what getValue reports as Destination below, even for a row
		// stored with a NULL Destination.
		Connection conn = new Connection("jdbc:oracleeloqua:InstanceId=site42", null);
		ExportStatusTable factory = new ExportStatusTable();
		StatusTableRegistry.setCurrent(factory);
		StatusTableBase t = factory.create(conn, db, ExportStatusTable.newContext("ReplicationStatus"), new ReplicationSettings());
		t.sync();
		ResultSet created = db.prepare("SELECT * FROM ReplicationStatus", null).executeQuery();
		// A fresh sync creates nine columns and no rows.
		assertEquals(9, created.getMetaData().getColumnCount());
		assertFalse(created.next());

		ParameterList p = new ParameterList();
		p.add(new QueryParameter("p1", 12, "SELECT * FROM Contact"));
		p.add(new QueryParameter("p2", 12, "Contact"));
		p.add(new QueryParameter("p10", 12, "other"));
		String insert = "INSERT INTO ReplicationStatus (Source, Destination, Query, LastModTime, Status, Info, AffectedRows) VALUES (";
		// "@p9" sits inside a string literal, so it is stored as written. @p2 and @p1 are replaced
		// by their bound values.
		db.execute(insert + "@p2, NULL, @p1, TIMESTAMP '2025-01-15 10:00:00', 'S', 'ok @p9 stays', 42)", p);
		// @p10 must be matched as a whole name, not as @p1 followed by "0". The 'other' value read
		// back later depends on this.
		db.execute(insert + "NULL, NULL, @p1, NULL, 'N', @p10, 0)", p);
		db.execute(insert + "'Account', @p10, @p1, NULL, 'D', NULL, 1)", p);
		// A second sync checks the table and keeps its rows.
		t.sync();

		// The query is keyed without its WHERE; the caller's query keeps it.
		SelectQuery q = query("SELECT * FROM Contact WHERE Id > 5");
		// The lookup matches on the source and on the query without its WHERE clause, and it
		// leaves q unchanged. The "dest" argument is not what Destination reports.
		StatusRecord r = t.queryStatus(q, "Contact", "dest");
		assertEquals("SELECT * FROM Contact WHERE Id > 5", q.toSql());
		assertEquals("Contact", t.getValue("Source", r));
		assertEquals("site42", t.getValue("Destination", r));
		assertEquals("SELECT * FROM Contact", t.getValue("Query", r));
		assertEquals(Timestamp.valueOf("2025-01-15 10:00:00"), t.getValue("LastModTime", r));
		assertEquals("S", t.getValue("Status", r));
		assertEquals("ok @p9 stays", t.getValue("Info", r));
		assertEquals(42, t.getValue("AffectedRows", r));
		assertEquals("e68a8642-8d99-3e07-898b-827da91c73ef", t.getValue("ReplicateId", r));
		assertEquals("OracleEloqua:site42:e68a8642-8d99-3e07-898b-827da91c73ef", t.getValue("_id", r));
		// Field names are case-sensitive: "Status" works and "status" does not.
		assertEquals("Unknown status table field.", assertThrows(Exception.class, () -> t.getValue("status", r)).getMessage());

		// This matches the Account row, whose stored Destination equals the caller's value.
		assertEquals("other", t.getValue("Destination", t.queryStatus(q, "Account", "other")));
		// A different WHERE clause still hits the Contact row, and a null destination is accepted.
		assertEquals("S", t.getValue("Status", t.queryStatus(query("SELECT * FROM Contact WHERE Name = 'x'"), "Contact", null)));
		// A null source matches the row whose Source is NULL.
		assertEquals("N", t.getValue("Status", t.queryStatus(q, null, "ignored")));
		// A query on a different table finds no row, so null is returned.
		assertNull(t.queryStatus(query("SELECT * FROM Account"), "Contact", "dest"));
	}

	@Test
	void refusesWhatItCannotRun() throws Exception {
		DbSession db = new DbSession(DriverManager.getConnection("jdbc:h2:mem:"));
		ExportStatusTable factory = new ExportStatusTable();
		StatusTableRegistry.setCurrent(factory);
		db.execute("CREATE TABLE Old (Source VARCHAR(10))", null);
		StatusTableBase t = factory.create(null, db, ExportStatusTable.newContext("Old"), null);
		// sync throws instead of altering a same-named table whose columns differ.
		assertEquals("The status table Old exists with a different layout.", assertThrows(SQLException.class, t::sync).getMessage());
		// With its last argument true, ensureTable leaves the table in the nine-column layout.
		StatusTableStore.ensureTable(db, ExportStatusTable.newContext("Old"), true);
		assertEquals(9, db.prepare("SELECT * FROM Old", null).getMetaData().getColumnCount());
		// A named parameter with no bound value fails the statement, and the message names the
		// parameter.
		assertEquals("No value for parameter @p1.",
				assertThrows(SQLException.class, () -> db.execute("DELETE FROM Old WHERE Source = @p1", new ParameterList())).getMessage());
	}
}
