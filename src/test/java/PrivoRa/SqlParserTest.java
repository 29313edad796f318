/*
 * Tests QueryStatement.parse on SELECT, INSERT, UPDATE, DELETE and EXEC, reading the parsed tree
 * back through its getters and its text through toSql. The parse helper also checks that toSql
 * gives a fixed point, so every parse in these tests doubles as a round-trip check. names lists
 * the generated parameter names for the parameter tests.
 */
package PrivoRa;

import static org.junit.jupiter.api.Assertions.*;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class SqlParserTest {
	/** Parses, checks that the SQL text parses back to the same text, and returns the statement. */
	static QueryStatement parse(String sql) throws Exception {
		QueryStatement q = QueryStatement.parse(sql);
		// The check compares the second rendering with the first, not with the input, because
		// toSql normalises the text (for example <> becomes != and groups get parentheses).
		assertEquals(q.toSql(), QueryStatement.parse(q.toSql()).toSql());
		return q;
	}

	static String names(QueryStatement q) {
		// Names are joined by a comma with no spaces.
		return q.getParameters().stream().map(QueryParameter::getName).collect(Collectors.joining(","));
	}

	@Test
	void selectWithEveryClause() throws Exception {
		QueryStatement q = parse("select Id, Name AS n, SUBSTRING(Name, 2) s, COUNT(*), c.* FROM Contact c "
				+ "WHERE (Id <> 1 OR Name LIKE 'a%') AND NOT x IN (1, 'b''c') AND y IS NOT NULL AND z NOT LIKE 'q' "
				+ "ORDER BY Id DESC, 2 LIMIT 10 OFFSET 5;");
		PlainSelectQuery s = (PlainSelectQuery) q.getSelect();
		assertEquals("Contact", s.getTableName());
		assertEquals("n", s.getSelectItems().get(1).getAlias());
		assertEquals("Name", s.getSelectItems().get(1).getName());
		// COUNT(*) records "*" as its column name and is flagged as an aggregate.
		ServerFunctionItem count = (ServerFunctionItem) s.getSelectItems().get(3);
		assertEquals("*", count.getColumnName());
		assertTrue(count.isAggregate());
		assertEquals("Name", ((ServerFunctionItem) s.getSelectItems().get(2)).getColumnName());
		assertEquals("c", s.getSelectItems().get(4).getQualifier());
		// The ANDs nest to the left, ((A AND B) AND C) AND D, so the top right is the NOT LIKE
		// predicate and left.right is IS NOT NULL.
		LogicalNode where = (LogicalNode) q.getTableExpression().getCondition();
		assertEquals(LogicalOperator.And, where.getOperator());
		assertEquals("NOT LIKE", ((PredicateNode) where.getRight()).getOperatorText());
		assertEquals("IS NOT", ((PredicateNode) ((LogicalNode) where.getLeft()).getRight()).getOperatorText());
		// toSql writes <> as !=, keeps the doubled quote in 'b''c' and puts every nested AND, OR
		// and NOT in parentheses.
		assertEquals("(((Id != 1 OR Name LIKE 'a%') AND (NOT x IN (1, 'b''c'))) AND y IS NOT NULL) AND z NOT LIKE 'q'",
				where.toSql());
		assertTrue(s.getOrderBy().get(0).desc);
		assertEquals(10, s.getLimit());
		assertEquals(5, s.getOffset());
		// AND binds tighter than OR, as the added parentheses show.
		assertEquals("SELECT * FROM t WHERE a = 1 OR (b = 2 AND c = 3)", parse("SELECT * FROM t WHERE a = 1 OR b = 2 AND c = 3").toSql());

		// A FROM-less SELECT has a null table name; POSITION's IN form is written back with a
		// comma, and the N prefix is dropped.
		QueryStatement fromless = parse("SELECT POSITION('b' IN 'abc'), -5, N'x', TRUE, NULL");
		assertNull(fromless.getSelect().getTableName());
		assertEquals("SELECT POSITION('b', 'abc'), -5, 'x', TRUE, NULL", fromless.toSql());
		assertTrue(parse("SELECT * FROM Contact JOIN Account ON Contact.AccountId = Account.Id").getTableExpression().hasJoin());
		// Double-quoted and bracketed identifiers both come out bracketed, and the bare alias
		// gains AS.
		assertEquals("[my table] AS t WHERE [select] = 1", parse("SELECT * FROM \"my table\" t WHERE [select] = 1").getTableExpression().toSql());
	}

	@Test
	void dataChangeStatementsAndExec() throws Exception {
		InsertStatement ins = (InsertStatement) parse("INSERT INTO Contact (EmailAddress, FirstName) VALUES ('a@b.c', NULL)").getSelect();
		assertEquals("Contact", ins.getTableName());
		// asString(null) gives the literal's text; the NULL literal has no type, and a VALUES
		// insert has no inner select.
		assertEquals("a@b.c", ins.getSelectItems().get(0).getValue().asString(null));
		assertNull(ins.getSelectItems().get(1).getValue().getType());
		assertNull(ins.getSelect());

		// With no column list, the INSERT takes its column names from the SELECT items.
		ins = (InsertStatement) parse("INSERT INTO Contact SELECT EmailAddress, FirstName FROM Lead WHERE x = 1").getSelect();
		assertEquals("FirstName", ins.getSelectItems().get(1).getName());
		assertEquals("Lead WHERE x = 1", ins.getSelect().getTableExpression().toSql());

		UpdateStatement up = (UpdateStatement) parse("UPDATE Contact SET FirstName = 'x' WHERE Id = 5").getSelect();
		assertEquals("FirstName", up.getSelectItems().get(0).getName());
		assertEquals("Id", ((PredicateNode) up.getTableExpression().getCondition()).getColumnName());
		// UPDATE also accepts a column list with a SELECT source, the form OptionListElement
		// copies use.
		up = (UpdateStatement) parse("UPDATE OptionListElement (Id, Name) SELECT Id, Name FROM T").getSelect();
		assertEquals("T", up.getSelect().getTableName());

		assertEquals("Contact WHERE Id = 5", parse("DELETE FROM Contact WHERE Id = 5").getTableExpression().toSql());

		// The procedure name is kept as the table name, and arguments are written as name=value
		// with or without @, which is stripped from the name.
		ExecStatement ex = (ExecStatement) parse("EXEC CreateExportDefinition Query='SELECT Id FROM Contact', @Name = 'x'").getSelect();
		assertEquals("CreateExportDefinition", ex.getTableName());
		assertEquals("SELECT Id FROM Contact", ex.getSelectItems().get(0).getValue().asString(null));
		assertEquals("Name", ex.getSelectItems().get(1).getName());
	}

	@Test
	void parametersAreNamedAfterTheirColumns() throws Exception {
		// A ? takes the name of the column it is compared to, and each IN member repeats it; a ?
		// with no column is named Parameter plus its position, 4; @p1 keeps p1.
		assertEquals("Id,Name,Name,Parameter4,p1", names(parse("SELECT * FROM t WHERE Id = ? AND Name IN (?, ?) AND ? = 1 OR x = @p1")));
		// INSERT and UPDATE parameters are named after their target columns.
		assertEquals("FirstName,LastName", names(parse("INSERT INTO t (FirstName, LastName) VALUES (?, ?)")));
		assertEquals("FirstName,Id", names(parse("UPDATE t SET FirstName = ? WHERE Id = ?")));
		QueryParameter p = QueryStatement.parse("SELECT * FROM t WHERE Id = ?").getParameters().get(0);
		// A ? is not constant; setValue takes a java.sql.Types code and the value.
		assertFalse(p.isConstant());
		p.setValue(java.sql.Types.INTEGER, 7);
		assertEquals("7", p.getValue().asString(null));
	}

	@Test
	void syntaxErrorsNameThePlace() {
		ServiceException e = assertThrows(ServiceException.class, () -> QueryStatement.parse("SELECT FROM Contact"));
		assertEquals("ParseQuery", e.getCode());
		// The message gives the reason, the token and its 0-based position: "SELECT " is 7
		// characters, so FROM starts at 7.
		assertEquals("Failed to parse query: 'expression expected' near 'FROM' at position 7", e.getMessage());
		// Rejected as well: an INSERT with neither a column list nor a SELECT, an unclosed string,
		// and two aliases in a row.
		assertThrows(ServiceException.class, () -> QueryStatement.parse("INSERT INTO t VALUES (1)"));
		assertThrows(ServiceException.class, () -> QueryStatement.parse("SELECT 'open"));
		assertThrows(ServiceException.class, () -> QueryStatement.parse("SELECT a FROM t x y"));
	}
}
