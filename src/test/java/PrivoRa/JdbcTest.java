/*
 * Tests the driver purely through java.sql interfaces: URL acceptance by DriverManager, local
 * evaluation of SELECTs that have no FROM, binding and rebinding of prepared parameters, result
 * and parameter metadata, and a Blob written through output streams. The fixed URL points to an
 * address where a query on a real table fails and the message names the REST path. FROM-less
 * statements succeed against it, which shows they are evaluated without the service.
 */
package PrivoRa;

import static org.junit.jupiter.api.Assertions.*;

import cdata.jdbc.oracleeloqua.OracleEloquaDriver;
import cdata.jdbc.oracleeloqua.OracleEloquaResultSetMetaData;
import cdata.jdbc.oracleeloqua.OracleEloquaSPResultSet;
import cdata.jdbc.oracleeloqua.OracleEloquaStatement;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Types;
import java.util.List;
import java.util.Properties;
import org.junit.jupiter.api.Test;

class JdbcTest {
	static final String URL = "jdbc:oracleeloqua:URL=http://localhost:1;Company=Acme;Password='a;b'";

	static java.sql.Connection open() throws SQLException {
		return DriverManager.getConnection(URL);
	}

	@Test
	void driverAcceptsItsUrls() throws SQLException {
		// The prefix is matched regardless of case, and an empty property list is accepted.
		assertInstanceOf(OracleEloquaDriver.class, DriverManager.getDriver("JDBC:OracleEloqua:"));
		// Following the JDBC contract, connect returns null for a URL it does not own, so
		// DriverManager moves on and finally throws, as the next line shows.
		assertNull(new OracleEloquaDriver().connect("jdbc:other:User=x", new Properties()));
		assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:other:User=x"));
		java.sql.Connection conn = open();
		// A prepared statement is the same class as a plain one.
		assertInstanceOf(OracleEloquaStatement.class, conn.prepareStatement("SELECT 1"));
		assertThrows(SQLFeatureNotSupportedException.class, conn::getMetaData);
	}

	@Test
	void statementEvaluatesAFromLessSelect() throws SQLException {
		try (Statement st = open().createStatement()) {
			ResultSet rs = st.executeQuery("SELECT 'x' AS s");
			assertInstanceOf(OracleEloquaSPResultSet.class, rs);
			assertTrue(rs.next());
			// Column lookup by label ignores case: the alias "s" is read as "S".
			assertEquals("x", rs.getString("S"));
			assertFalse(rs.next());
			assertSame(st, rs.getStatement());
			// execute returns true for a SELECT even when LIMIT 0 leaves no rows.
			assertTrue(st.execute("SELECT 1 LIMIT 0"));
			assertFalse(st.getResultSet().next());
			// The WHERE clause is evaluated locally. LIKE ignores case here: 'x' matches 'X%'.
			assertFalse(st.executeQuery("SELECT 1 WHERE 1 = 0").next());
			assertTrue(st.executeQuery("SELECT 1 WHERE 'x' LIKE 'X%'").next());
			// After a query the update count is -1, as JDBC defines.
			assertEquals(-1, st.getUpdateCount());
		}
	}

	@Test
	void statementErrors() throws SQLException {
		Statement st = open().createStatement();
		// The argument count is checked before evaluation; SUBSTRING accepts 2 or 3 arguments.
		assertEquals("The function SUBSTRING takes 2 to 3 arguments.", assertThrows(SQLException.class, () -> st.executeQuery("SELECT SUBSTRING('x')")).getMessage());
		assertEquals("The function NOPE is not supported.", assertThrows(SQLException.class, () -> st.executeQuery("SELECT NOPE(1)")).getMessage());
		// A query on a real table goes to the service, and the failure message includes the REST
		// path it tried.
		assertTrue(assertThrows(SQLException.class, () -> st.execute("SELECT Id FROM Contact")).getMessage().contains("http://localhost:1/api/REST/2.0/"));
		assertThrows(SQLException.class, () -> st.executeQuery("SELEC 1"));
		st.close();
		// A closed statement refuses further work.
		assertThrows(SQLException.class, () -> st.execute("SELECT 1"));
	}

	@Test
	void preparedStatementBindsItsParameters() throws SQLException {
		PreparedStatement ps = open().prepareStatement("SELECT POSITION(?, ?) AS pos, ? AS n");
		ps.setString(1, "b");
		ps.setString(2, "abc");
		ps.setInt(3, 7);
		ResultSet rs = ps.executeQuery();
		assertTrue(rs.next());
		// POSITION counts from 1: "b" is the second character of "abc".
		assertEquals(2, rs.getInt("pos"));
		assertEquals(7, rs.getObject("n"));
		ResultSetMetaData md = rs.getMetaData();
		// Column 2 is typed INTEGER because its value was bound with setInt.
		assertEquals(Types.INTEGER, md.getColumnType(2));
		ps.setString(2, "xyz");
		ps.setNull(3, Types.INTEGER);
		rs = ps.executeQuery();
		rs.next();
		// No match gives 0. The INTEGER column bound to SQL NULL reads as 0 through getInt, so
		// only wasNull and the typed getObject show it is NULL.
		assertEquals(0, rs.getInt(1));
		assertEquals(0, rs.getInt(2));
		assertTrue(rs.wasNull());
		assertNull(rs.getObject(2, Integer.class));
	}

	@Test
	void metadataDescribesEachColumn() throws SQLException {
		// The third column has no alias, so its name is the function name, as checked below.
		ResultSetMetaData md = open().createStatement().executeQuery("SELECT PI() AS p, 'x' AS s, UTC_TIMESTAMP()").getMetaData();
		assertInstanceOf(OracleEloquaResultSetMetaData.class, md);
		assertEquals(3, md.getColumnCount());
		assertEquals("p", md.getColumnLabel(1));
		assertEquals(Types.DOUBLE, md.getColumnType(1));
		assertEquals("DOUBLE", md.getColumnTypeName(1));
		assertEquals("java.lang.Double", md.getColumnClassName(1));
		assertTrue(md.isSigned(1));
		assertEquals("VARCHAR", md.getColumnTypeName(2));
		assertEquals("java.lang.String", md.getColumnClassName(2));
		assertEquals("UTC_TIMESTAMP", md.getColumnName(3));
		assertEquals("java.sql.Timestamp", md.getColumnClassName(3));
		// A computed column has an empty table name.
		assertEquals("", md.getTableName(1));
		// Columns are numbered 1 to 3, so index 4 throws.
		assertThrows(SQLException.class, () -> md.getColumnLabel(4));
	}

	@Test
	void parameterMetadataOfAPreparedStatement() throws SQLException {
		ParameterMetaData pm = open().prepareStatement("SELECT POSITION(?, ?)").getParameterMetaData();
		assertEquals(2, pm.getParameterCount());
		// A ? inside POSITION is typed VARCHAR, with mode IN and unknown nullability.
		assertEquals(Types.VARCHAR, pm.getParameterType(1));
		assertEquals("VARCHAR", pm.getParameterTypeName(2));
		assertEquals("java.lang.String", pm.getParameterClassName(2));
		assertEquals(ParameterMetaData.parameterModeIn, pm.getParameterMode(1));
		assertEquals(ParameterMetaData.parameterNullableUnknown, pm.isNullable(1));
		assertEquals("Index [3] in the parameter metadata is out of range.", assertThrows(SQLException.class, () -> pm.getParameterType(3)).getMessage());
		ColumnList cols = new ColumnList(new Column[] { new Column("FirstName", Types.VARCHAR, 100), new Column("Id", Types.INTEGER, 10) });
		QueryStatement qs = QueryStatement.parse("UPDATE Contact SET FirstName = ? WHERE Id = ?");
		// Each ? takes its type, precision and nullability from the column it is compared with or
		// assigned to. FirstName gives precision 100, and Id makes the second parameter an
		// INTEGER.
		ParameterMetaData byColumn = new QueryParameterMetaData(qs.getParameters(), cols);
		assertEquals(Types.INTEGER, byColumn.getParameterType(2));
		assertEquals("java.lang.Integer", byColumn.getParameterClassName(2));
		assertEquals(100, byColumn.getPrecision(1));
		assertEquals(ParameterMetaData.parameterNullable, byColumn.isNullable(1));
		ParameterMetaData exec = open().prepareStatement("EXEC GetOAuthAccessToken Verifier = ?").getParameterMetaData();
		// A procedure argument given as ? also counts as a parameter and is typed VARCHAR.
		assertEquals(List.of(1, Types.VARCHAR), List.of(exec.getParameterCount(), exec.getParameterType(1)));
	}

	@Test
	void blobWritesThroughItsStream() throws Exception {
		java.sql.Connection conn = open();
		Blob blob = conn.createBlob();
		// Blob positions count from 1, so this writes the first two bytes.
		blob.setBytes(1, new byte[] { 1, 2 });
		// Position 3 is just past the current length of 2, so the stream appends.
		OutputStream out = blob.setBinaryStream(3);
		out.write(3);
		out.write(new byte[] { 4, 5 });
		// The length is still 2 while the stream is open. The written bytes reach the blob only
		// when the stream is closed.
		assertEquals(2, blob.length());
		out.close();
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, blob.getBytes(1, 5));
		assertEquals("The stream is closed.", assertThrows(IOException.class, () -> out.write(6)).getMessage());
		// A stream may start only at 1 or just past the end. Position 2 falls inside the data and
		// is refused.
		assertThrows(SQLFeatureNotSupportedException.class, () -> blob.setBinaryStream(2));
		try (OutputStream replace = blob.setBinaryStream(1)) {
			replace.write(7);
		}
		// The stream at 1 overwrote only the byte it wrote and kept the rest. Asking for 9 bytes
		// returns just the 5 that exist.
		assertArrayEquals(new byte[] { 7, 2, 3, 4, 5 }, blob.getBytes(1, 9));
		assertEquals(1, blob.position(new byte[] { 7 }, 1));
		PreparedStatement ps = conn.prepareStatement("SELECT ? AS b, OCTET_LENGTH(?)");
		ps.setBlob(1, blob);
		// The é takes two bytes in UTF-8, so OCTET_LENGTH counts 6 bytes for 5 characters.
		ps.setBytes(2, "h\u00e9llo".getBytes(StandardCharsets.UTF_8));
		ResultSet rs = ps.executeQuery();
		rs.next();
		assertArrayEquals(new byte[] { 7, 2 }, rs.getBlob("b").getBytes(1, 2));
		assertEquals(6, rs.getInt(2));
		ps = conn.prepareStatement("EXEC GetOAuthAuthorizationURL State = ?");
		// Bytes bound to a procedure argument arrive as their text, which then appears as the
		// state value in the URL.
		ps.setBytes(1, "s1".getBytes(StandardCharsets.UTF_8));
		rs = ps.executeQuery();
		rs.next();
		assertTrue(rs.getString("URL").endsWith("&state=s1"), rs.getString("URL"));
	}
}
