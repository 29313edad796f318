/*
 * Exercises OptionListElement through JDBC: copying option list 6 with INSERT ... SELECT, writing
 * it back with UPDATE ... SELECT, then a plain UPDATE and INSERT, and the error messages for
 * missing, absent or inconsistent columns. Both tests share one server, started once before all
 * tests and stopped after them, so records made by one test stay visible to the other. optionList
 * reads the new list's id from LastResultInfo on the same connection and later checks ids derived
 * from it. Query results come back from OperationsTest.query as pipe-joined text, with the ROW
 * header line first.
 */
package PrivoRa;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * OptionListElement's reads, writes and errors through DriverManager against the stand-in (OperationsTest's), which
 * seeds option list 6, "Regions", with the options North (N) and South (S).
 */
class OptionListTest {
	/**
	 * Header line that OperationsTest.query returns before the data rows, with the column names
	 * joined by '|'.
	 */
	static final String ROW = "Id|Name|Type|DisplayName|Value";
	/**
	 * The %s takes the column name, as in String.format(MISSING, "Name").
	 */
	static final String MISSING = "The Column '%s' value is missing for table OptionListElement.";

	@BeforeAll
	static void start() throws Exception {
		OperationsTest.start();
	}

	@AfterAll
	static void stop() {
		OperationsTest.stop();
	}

	@Test
	void optionList() throws Exception {
		String id;
		// LastResultInfo belongs to the connection that ran the statement.
		try (java.sql.Connection c = DriverManager.getConnection(OperationsTest.base); Statement st = c.createStatement()) {
			// The two options of list 6 are copied, so the statement reports 2 rows.
			assertEquals(2, st.executeUpdate("INSERT INTO OptionListElement (Name, Type, DisplayName, Value) SELECT Name, Type, DisplayName, Value FROM OptionListElement WHERE Id = 6"));
			// info gives the pairs flattened as [success, id, success, id], so index 1 is the
			// first row's id.
			id = info(st).get(1);
			// Both rows report success under the same id, so the copy made one new list holding
			// both options.
			assertEquals(List.of("True", id, "True", id), info(st));
			// Selecting the Id column as well writes the rows back to list 6, so both result rows
			// report id 6.
			assertEquals(2, st.executeUpdate("UPDATE OptionListElement (Id, Name, Type, DisplayName, Value) SELECT Id, Name, Type, DisplayName, Value FROM OptionListElement WHERE Id = 6"));
			assertEquals(List.of("True", "6", "True", "6"), info(st));
		}
		// The new list holds both copied options, in the order they were selected.
		assertEquals(List.of(ROW, id + "|Regions|Option|North|N", id + "|Regions|Option|South|S"),
				OperationsTest.query("", "SELECT * FROM OptionListElement WHERE Id = " + id));
		// An UPDATE by Id replaces the whole list: it counts 1, and afterwards only the Red option
		// is left.
		assertEquals(1, OperationsTest.update("", "UPDATE OptionListElement SET Name = 'Colors', Type = 'Option', DisplayName = 'Red', Value = 'R' WHERE Id = " + id));
		assertEquals(List.of(ROW, id + "|Colors|Option|Red|R"), OperationsTest.query("", "SELECT * FROM OptionListElement WHERE Id = " + id));
		// A VALUES insert makes one new list with a single option.
		assertEquals(1, OperationsTest.update("", "INSERT INTO OptionListElement (Name, Type, DisplayName, Value) VALUES ('Sizes', 'Option', 'Large', 'L')"));
		// The stand-in numbers new records one after the other.
		int next = Integer.parseInt(id) + 1;
		assertEquals(List.of(ROW, next + "|Sizes|Option|Large|L"), OperationsTest.query("", "SELECT * FROM OptionListElement WHERE Id = " + next));
	}

	/** Success and id of each LastResultInfo row. */
	static List<String> info(Statement st) throws SQLException {
		List<String> l = new ArrayList<String>();
		// The query runs on the caller's statement, so it reads the last result of that
		// statement's connection; each row adds two entries to the list.
		ResultSet rs = st.executeQuery("SELECT Success, id FROM LastResultInfo");
		while (rs.next()) {
			l.add(rs.getString(1));
			l.add(rs.getString(2));
		}
		return l;
	}

	@Test
	void errors() throws Exception {
		// A missing required column is named in the error: DisplayName when only it is left out,
		// Name when Name is left out.
		assertEquals(String.format(MISSING, "DisplayName"), OperationsTest.error("", "INSERT INTO OptionListElement (Name, Type, Value) VALUES ('A', 'Option', 'a')"));
		assertEquals(String.format(MISSING, "Name"), OperationsTest.error("", "INSERT INTO OptionListElement (Type, DisplayName, Value) VALUES ('Option', 'A', 'a')"));
		// An UPDATE with no WHERE Id is refused as a missing Id rather than changing every list.
		assertEquals(String.format(MISSING, "Id"), OperationsTest.error("", "UPDATE OptionListElement SET Name = 'A', Type = 'Option', DisplayName = 'A', Value = 'a'"));
		// Reading the table also needs an Id in the condition.
		assertEquals("The ID must be specified when getting OptionListElement", OperationsTest.error("", "SELECT * FROM OptionListElement"));
		// A custom object with the four columns gives the INSERT ... SELECT rows that differ.
		HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + OperationsTest.stub.port() + "/api/REST/2.0/assets/customObject"))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("TestCompany\\TestUser:TestPassword".getBytes()))
				.POST(HttpRequest.BodyPublishers.ofString("{\"name\":\"Opts\",\"fields\":[{\"name\":\"Name\"},{\"name\":\"Type\"},{\"name\":\"DisplayName\"},{\"name\":\"Value\"}]}"))
				.build(), HttpResponse.BodyHandlers.ofString());
		// This row fills all four columns.
		OperationsTest.update("", "INSERT INTO Custom_Opts (Name, Type, DisplayName, Value) VALUES ('A', 'Option', 'One', '1')");
		// This row leaves DisplayName out, so copying it alone fails on that column.
		OperationsTest.update("", "INSERT INTO Custom_Opts (Name, Type, Value) VALUES ('B', 'Option', '2')");
		String copy = "INSERT INTO OptionListElement (Name, Type, DisplayName, Value) SELECT Name, Type, DisplayName, Value FROM Custom_Opts";
		// Rows A and B carry different Names, and rows copied in one statement must share a Name,
		// so the copy fails before any per-row check.
		assertEquals("The Column 'Name' value is not consistent for table OptionListElement.", OperationsTest.error("", copy));
		// With only row B selected, the Name check passes and the missing DisplayName is reported
		// instead.
		assertEquals(String.format(MISSING, "DisplayName"), OperationsTest.error("", copy + " WHERE Name = 'B'"));
	}
}
