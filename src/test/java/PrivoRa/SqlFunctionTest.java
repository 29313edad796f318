/*
 * Tests SQL functions in two ways: eval and error run a FROM-less SELECT through the driver at
 * JdbcTest.URL and read its first column as text, while item parses SQL with QueryStatement and
 * hands the first select item straight to AggregateFunction, DateToRangeConverter or
 * EvaluationContext. Error tests compare the SQLException or ServiceException message text
 * exactly. The UTC and week tests compute their expected values from the clock when they run, so
 * they hold on any day.
 */
package PrivoRa;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;

import org.junit.jupiter.api.Test;

/** The SQL functions, SUM, the UTC rewriters and THIS_WEEK, run through the driver or on parsed SQL. */
class SqlFunctionTest {
	/** The value of a FROM-less SELECT's first item, run through the driver, as text ("NULL" for null). */
	static String eval(String expr) throws Exception {
		try (Statement st = DriverManager.getConnection(JdbcTest.URL).createStatement()) {
			ResultSet rs = st.executeQuery("SELECT " + expr);
			rs.next();
			// Null is mapped to the text "NULL" so that a null result can be told apart from an
			// empty string, as with SUBSTRING('hello', 9).
			return rs.getString(1) == null ? "NULL" : rs.getString(1);
		}
	}

	static String error(String expr) {
		// Fails the test unless eval throws an SQLException; returns its message.
		return assertThrows(SQLException.class, () -> eval(expr)).getMessage();
	}

	/** The first select item of the SELECT as parsed. */
	static ExpressionNode item(String sql) throws Exception {
		return QueryStatement.parse(sql).getSelect().getSelectItems().get(0);
	}

	@Test
	void piPositionOctetLengthAndIndexOf() throws Exception {
		// PI's text is parsed back to a double so that it compares exactly with Math.PI.
		assertEquals(Math.PI, Double.parseDouble(eval("PI()")));
		// Argument count errors give the minimum and the maximum, here both 0.
		assertEquals("The function PI takes 0 to 0 arguments.", error("PI(1)"));
		// POSITION is 1-based in both its comma and IN forms, gives 0 when the text is absent and
		// null when an argument is null.
		assertEquals("2", eval("POSITION('b', 'abc')"));
		assertEquals("3", eval("POSITION('c' IN 'abc')"));
		assertEquals("0", eval("POSITION('z', 'abc')"));
		assertEquals("NULL", eval("POSITION(NULL, 'abc')"));
		assertEquals("The function POSITION takes 2 to 2 arguments.", error("POSITION('a')"));
		// OCTET_LENGTH counts bytes, not characters: five characters give 6 because the accented
		// letter takes two.
		assertEquals("6", eval("OCTET_LENGTH('h\u00e9llo')"));
		assertEquals("NULL", eval("OCTET_LENGTH(NULL)"));
		// INDEXOF is 0-based, so 'World' is at 6; it is case-sensitive by default, so 'L' gives
		// -1, while a third argument 'true' ignores case and finds 'l' at 2.
		assertEquals("6", eval("INDEXOF('Hello World', 'World')"));
		assertEquals("-1", eval("INDEXOF('Hello', 'L')"));
		assertEquals("2", eval("INDEXOF('Hello', 'L', 'true')"));
		assertEquals("The function FOO is not supported.", error("FOO(1)"));
	}

	@Test
	void substringClampsAndRefusesANegativeLength() throws Exception {
		// The start is 1-based; a start of 0 still gives "he", a length past the end is cut at the
		// end ("lo"), and a start past the end gives an empty string, not null.
		assertEquals("ell", eval("SUBSTRING('hello', 2, 3)"));
		assertEquals("he", eval("SUBSTRING('hello', 0, 2)"));
		assertEquals("lo", eval("SUBSTRING('hello', 4, 10)"));
		assertEquals("llo", eval("SUBSTRING('hello', 3)"));
		assertEquals("", eval("SUBSTRING('hello', 9)"));
		assertEquals("You must specify a positive number for the length.", error("SUBSTRING('hello', 2, -1)"));
	}

	@Test
	void quoteNameDelimiters() throws Exception {
		// The default delimiters are brackets, and a closing delimiter inside the text is doubled:
		// a]b becomes [a]]b].
		assertEquals("[a]]b]", eval("QUOTENAME('a]b')"));
		assertEquals("<a>>b>", eval("QUOTENAME('a>b', '<')"));
		assertEquals("\"a\"\"b\"", eval("QUOTENAME('a\"b', '\"')"));
		// An unsupported delimiter gives NULL, and so does input longer than 128 characters (129
		// here).
		assertEquals("NULL", eval("QUOTENAME('ab', '#')"));
		assertEquals("NULL", eval("QUOTENAME('" + "x".repeat(129) + "')"));
	}

	@Test
	void timeFromPartsRangesAndFraction() throws Exception {
		// A fraction of 5 prints as .5 at precision 1 and at precision 3, while precision 0 drops
		// the fraction.
		assertEquals("13:45:30.5", eval("TIMEFROMPARTS(13, 45, 30, 5, 1)"));
		assertEquals("13:45:30.5", eval("TIMEFROMPARTS(13, 45, 30, 5, 3)"));
		assertEquals("13:45:30", eval("TIMEFROMPARTS(13, 45, 30, 5, 0)"));
		// Each part is checked against its range and named in the error; a non-numeric hour gives
		// a different message.
		assertEquals("Value of hour does not fall into the valid range.", error("TIMEFROMPARTS(24, 0, 0, 0, 0)"));
		assertEquals("Value of minute does not fall into the valid range.", error("TIMEFROMPARTS(1, 60, 0, 0, 0)"));
		assertEquals("Value of precision does not fall into the valid range.", error("TIMEFROMPARTS(1, 0, 0, 0, 8)"));
		assertEquals("Hour is not a valid value.", error("TIMEFROMPARTS('x', 0, 0, 0, 0)"));
		assertEquals("The function TIMEFROMPARTS takes 5 to 5 arguments.", error("TIMEFROMPARTS(1, 2, 3)"));
	}

	@Test
	void jsonSumAddsTheElementsOnThePath() throws Exception {
		// [x] takes every array element, so the prices add up to 1.5 + 2 = 3.5; with no path, the
		// top-level array is summed (6).
		assertEquals("3.5", eval("JSON_SUM('{\"items\":[{\"price\":1.5},{\"price\":2}]}', '$.items[x].price')"));
		assertEquals("6", eval("JSON_SUM('[1, 2, 3]')"));
		// a[1..2] counts from 0 and takes 2 + 3 = 5, while '/a[1..2]' counts from 1 and takes 1 +
		// 2 = 3.
		assertEquals("5", eval("JSON_SUM('{\"a\":[1,2,3,4]}', 'a[1..2]')"));
		assertEquals("3", eval("JSON_SUM('{\"a\":[1,2,3,4]}', '/a[1..2]')"));
		// An empty selection and a null document both give NULL; bad JSON and non-numeric elements
		// raise errors.
		assertEquals("NULL", eval("JSON_SUM('{\"a\":[]}', 'a[x]')"));
		assertEquals("NULL", eval("JSON_SUM(NULL, 'a')"));
		assertTrue(error("JSON_SUM('{oops', 'a[x]')").startsWith("Invalid JSON"));
		assertEquals("The value x is not a numeric.", error("JSON_SUM('[1,\"x\",3]', '[x]')"));
	}

	@Test
	void sumWidensItsColumnType() throws Exception {
		// Each Column gets a name, a java.sql.Types code and a size.
		Column[] cols = { new Column("Score", Types.INTEGER, 10), new Column("Tiny", Types.TINYINT, 3),
				new Column("Amount", Types.DOUBLE, 15) };
		EvaluationContext ctx = new EvaluationContext(null, new ColumnList(cols), cols);
		// Each entry holds the column, then the type code and size of its SUM: INTEGER widens to
		// BIGINT (-5) of size 19, TINYINT to INTEGER (4) of size 10, and DOUBLE stays DOUBLE (8)
		// with size 15.
		String[] expected = { "Score -5 19", "Tiny 4 10", "Amount 8 15" };
		for (String e : expected) {
			String col = e.split(" ")[0];
			ServerFunctionItem sum = (ServerFunctionItem) item("SELECT SUM(" + col + ") FROM t");
			AggregateFunction f = AggregateFunction.of(sum);
			ColumnType t = f.evaluate(ctx);
			assertEquals(e, col + " " + t.sqlType + " " + t.size);
			// A second evaluate returns the very same ColumnType instance.
			assertSame(t, f.evaluate(ctx));
		}
		AggregateFunction f = AggregateFunction.of((ServerFunctionItem) item("SELECT SUM(Score) FROM t"));
		// accumulate skips null and reads the string "3" as a number, so the result is 2 + 3 = 5.
		f.accumulate(2);
		f.accumulate(null);
		f.accumulate("3");
		assertEquals(5, ((Number) f.result()).intValue());
	}

	@Test
	void utcRewritersKeepAliasesAndGiveUtcTime() throws Exception {
		try (Statement st = DriverManager.getConnection(JdbcTest.URL).createStatement()) {
			// Both alias forms, with AS and without, remain usable as column labels after the
			// rewrite.
			ResultSet rs = st.executeQuery("SELECT UTC_DATE() AS d, utc_timestamp() t");
			rs.next();
			assertEquals(LocalDate.now(ZoneOffset.UTC).toString(), rs.getString("d"));
			Timestamp now = rs.getTimestamp("t");
			// The timestamp must be within 5 seconds of the current UTC time.
			assertTrue(Math.abs(ChronoUnit.SECONDS.between(LocalDateTime.now(ZoneOffset.UTC), now.toLocalDateTime())) < 5);
		}
		// With an argument, UTC_DATE is not rewritten and ends as an unsupported function.
		assertEquals("The function UTC_DATE is not supported.", error("UTC_DATE(1)"));
	}

	@Test
	void thisWeekBecomesARangeFromSunday() throws Exception {
		// Both the bare keyword and the text 'this_week' get rewritten, as the expected SQL shows
		// for x.
		ExpressionNode where = QueryStatement.parse("SELECT * FROM t WHERE CreatedAt = THIS_WEEK AND x = 'this_week' OR y = 1")
				.getTableExpression().getCondition();
		String sql = new DateToRangeConverter().convert(where).toSql();
		LocalDate today = LocalDate.now();
		// getDayOfWeek runs from 1 (Monday) to 7 (Sunday), and % 7 makes Sunday 0, so a Wednesday
		// (3) steps back 3 days and a Sunday stays put.
		LocalDate sunday = today.minusDays(today.getDayOfWeek().getValue() % 7);
		String range = "CreatedAt >= '" + sunday + " 00:00:00' AND CreatedAt < '" + sunday.plusDays(7) + " 00:00:00'";
		// Each rewritten comparison becomes a parenthesised half-open range from Sunday up to the
		// next Sunday, inside the original AND/OR nesting.
		assertEquals("((" + range + ") AND (" + range.replace("CreatedAt", "x") + ")) OR y = 1", sql);
		// DateTime also numbers Sunday as 0, matching the step back above.
		assertEquals(0, new DateTime(2025, 1, 12, 0, 0, 0).getDayOfWeek());

		Column[] cols = { new Column("CreatedAt", Types.TIMESTAMP, 23), new Column("x", Types.TIMESTAMP, 23), new Column("y", Types.INTEGER, 10) };
		EvaluationContext ctx = new EvaluationContext(null, new ColumnList(cols), cols);
		ExpressionNode cond = new DateToRangeConverter().convert(where);
		// CreatedAt at noon today and x at the lower bound both fall in the range, so the AND
		// holds.
		ctx.setRow(new Object[] { Timestamp.valueOf(today.atTime(12, 0)), Timestamp.valueOf(sunday.atStartOfDay()), 0 });
		assertTrue(ctx.test(cond));
		// CreatedAt at the exclusive upper bound fails, and y = 0 fails the OR branch, so the
		// whole condition is false.
		ctx.setRow(new Object[] { Timestamp.valueOf(sunday.plusDays(7).atStartOfDay()), Timestamp.valueOf(sunday.atStartOfDay()), 0 });
		assertFalse(ctx.test(cond));
	}

	@Test
	void conditionsOverARowUseThreeValuedLogic() throws Exception {
		Column[] cols = { new Column("Name", Types.VARCHAR, 50), new Column("Id", Types.INTEGER, 10), new Column("Gone", Types.VARCHAR, 5) };
		EvaluationContext ctx = new EvaluationContext(null, new ColumnList(cols), cols);
		// ABSENT marks Gone as having no value, and it acts as NULL in IS NULL and in comparisons.
		ctx.setRow(new Object[] { "Alice", 7, EvaluationContext.ABSENT });
		// Among the cases: LIKE ignores case in both the column name and the pattern, NOT IN with
		// a NULL member is unknown, '7' equals 7, an OR with one true side is true, and NOT of an
		// unknown AND is still unknown.
		String[][] cases = { { "name LIKE 'AL_c%'", "true" }, { "Id IN (1, 7)", "true" }, { "Id NOT IN (1, NULL)", "null" },
				{ "Id = '7'", "true" }, { "Id >= 10", "false" }, { "Gone IS NULL", "true" }, { "Gone = 'x' OR Id = 7", "true" },
				{ "NOT (Gone = 'x' AND Id = 7)", "null" }, { "Name = 'alice' AND Id != 7", "false" },
				{ "SUBSTRING(Name, 1, 2) = 'Al'", "true" } };
		for (String[] c : cases) {
			ExpressionNode cond = QueryStatement.parse("SELECT * FROM t WHERE " + c[0]).getTableExpression().getCondition();
			// String.valueOf prints true, false or "null" for unknown; the case text is used as
			// the failure message.
			assertEquals(c[1], String.valueOf(ctx.evaluate(cond)), c[0]);
		}
		// An unknown column and a subquery select item both raise ServiceException.
		assertEquals("Column Nope not found", assertThrows(ServiceException.class, () -> ctx.evaluate(new SelectItem("Nope"))).getMessage());
		assertThrows(ServiceException.class, () -> ctx.evaluate(item("SELECT (SELECT 1)")));
	}
}
