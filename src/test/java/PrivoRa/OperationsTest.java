/*
 * Sends every statement through a new connection made by the query, update and error helpers. Each
 * helper adds its own property string to a base URL for the stub started once for the class. Rows
 * come back as '|'-joined text with the header row first, so whole results are compared as lists.
 * All tests share the stub's data, and rows one test inserts stay visible to the others.
 * Assertions therefore filter on values only that test writes, or count relative to a count taken
 * just before.
 */
package PrivoRa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.EloquaStub;

/**
 * Connecting, reads and writes through REST, the bulk API and its procedures, the OAuth procedures,
 * and table schemas and metadata, through DriverManager against the stand-in service. The stand-in
 * seeds contact 8 (seed@example.com) in segment 7, email deployment 10, campaign 11, form 2, email
 * group 4 and the lead scoring model "Default Model"; everything else the tests insert.
 */
class OperationsTest {
	/**
	 * This is shared by every test for the life of the class, and so is everything the tests write
	 * into it.
	 */
	static EloquaStub stub;
	static String base;

	@BeforeAll
	static void start() throws Exception {
		// The URL takes its port from stub.port() rather than the 0 passed to start.
		stub = EloquaStub.start(0);
		// The base ends with ';', so each test's properties can be appended directly.
		base = "jdbc:oracleeloqua:URL=http://127.0.0.1:" + stub.port() + ";Company=TestCompany;User=TestUser;Password=TestPassword;";
	}

	@AfterAll
	static void stop() {
		stub.stop();
	}

	/** The rows of a query, each value as text, with the labels first. */
	static List<String> query(String props, String sql) throws SQLException {
		// Opening a connection per call keeps one test's properties, such as pageSize or
		// UseBulkAPI, from reaching another test.
		try (java.sql.Connection c = DriverManager.getConnection(base + props); Statement st = c.createStatement();
				ResultSet rs = st.executeQuery(sql)) {
			List<String> rows = new ArrayList<String>();
			ResultSetMetaData md = rs.getMetaData();
			StringBuilder sb = new StringBuilder();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				sb.append(i > 1 ? "|" : "").append(md.getColumnLabel(i));
			}
			rows.add(sb.toString());
			while (rs.next()) {
				sb.setLength(0);
				for (int i = 1; i <= md.getColumnCount(); i++) {
					// getString returns null for SQL NULL, and StringBuilder appends it as "null".
					// The FirstName check after clearing it depends on this.
					sb.append(i > 1 ? "|" : "").append(rs.getString(i));
				}
				rows.add(sb.toString());
			}
			return rows;
		}
	}

	static int update(String props, String sql) throws SQLException {
		try (java.sql.Connection c = DriverManager.getConnection(base + props); Statement st = c.createStatement()) {
			return st.executeUpdate(sql);
		}
	}

	static String error(String props, String sql) {
		return assertThrows(SQLException.class, () -> query(props, sql)).getMessage();
	}

	/**
	 * With display names off, columns use their internal names (EmailAddress rather than "Email
	 * Address"), as schemasAndMetadata compares.
	 */
	static final String REST = "UseDisplayNames=false;";
	static final String BULK = "UseBulkAPI=true;_usesimplenames=true;";

	@Test
	void connectWithBasicCredentialsAndRefusal() throws Exception {
		assertEquals(List.of("Id|EmailAddress", "8|seed@example.com"), query(REST, "SELECT Id, EmailAddress FROM Contact WHERE Id = 8"));
		String wrong = error("Password=wrong", "SELECT Id FROM Contact");
		// The message begins with the HTTP status and ends with a fixed explanation.
		assertTrue(wrong.startsWith("401 ") && wrong.endsWith("The credentials or the access token are not valid."), wrong);
	}

	@Test
	void restReads() throws Exception {
		for (String n : new String[] { "Cid", "Ann", "Bob" }) {
			// The three are inserted out of name order, so the sorted, limited read below proves
			// the sort happened before LIMIT.
			update(REST, "INSERT INTO Contact (EmailAddress, FirstName, LastName) VALUES ('" + n + "@read.com', '" + n + "', 'Reader')");
		}
		assertEquals(List.of("EmailAddress|FirstName", "Ann@read.com|Ann", "Bob@read.com|Bob"),
				query(REST, "SELECT EmailAddress, FirstName FROM Contact WHERE LastName = 'Reader' ORDER BY FirstName LIMIT 2"));
		// Paging: pages of two rows, the offset past the first page, the paging values kept.
		List<String> ids = query(REST, "SELECT Id FROM Contact");
		// ids.get(0) is the header, so get(3) and get(4) are the third and fourth rows. With pages
		// of two, OFFSET 2 LIMIT 2 must start exactly on the second page.
		assertEquals(List.of("Id", ids.get(3), ids.get(4)), query(REST + "pageSize=2", "SELECT Id FROM Contact LIMIT 2 OFFSET 2"));
		try (java.sql.Connection c = DriverManager.getConnection(base + REST + "pageSize=2"); Statement st = c.createStatement()) {
			st.executeQuery("SELECT Id FROM Contact").close();
			ResultSet rs = st.executeQuery("SELECT * FROM LastResultInfo");
			assertTrue(rs.next());
			// After the full read, LastResultInfo still holds the paging values of the previous
			// query on the same statement.
			assertEquals("2", rs.getString("Offset"));
			assertTrue(rs.getString("NextToken").endsWith("page=2"));
		}
		assertEquals(List.of("Id|Name", "10|Launch Email deployment"), query(REST, "SELECT Id, Name FROM EmailDeployment WHERE Id = 10"));
		// No match still gives the header row.
		assertEquals(List.of("Id"), query(REST, "SELECT Id FROM EmailDeployment WHERE Id = 999999"));
		assertEquals(List.of("Name|Type", "Everyone|CampaignSegment", "Launch Email|CampaignEmail"),
				query(REST, "SELECT Name, Type FROM CampaignElement WHERE CampaignId = 11"));
		assertEquals(List.of("ActivityType|ContactId|ActivityDate", "EmailOpen|8|2024-01-15 11:00:00"),
				query(REST, "SELECT ActivityType, ContactId, ActivityDate FROM Activity_EmailOpen WHERE ContactId = 8"));
		assertEquals(List.of("EmailGroupId|EmailGroupName", "4|Newsletter"),
				query(REST, "SELECT EmailGroupId, EmailGroupName FROM ContactEmailSubscription WHERE ContactId = 8"));
		// Comparing a datetime with '=' is refused; only the start of the message is fixed.
		assertTrue(error(REST, "SELECT Id FROM Contact WHERE CreatedAt = '2024-01-01'").startsWith("The \"=\" operator cannot be used with datetime"));
		// The e-mail address is handed to the service's search, not only applied by the driver.
		assertEquals("EmailAddress='a@b.c'", new EloquaQueryBuilder().buildWhereClause(
				QueryStatement.parse("SELECT Id FROM Contact WHERE EmailAddress = 'a@b.c'"), new ColumnList(new Column[0]), false));
		assertEquals("The keyword 'JOIN' is not supported.", error(REST, "SELECT c.Id FROM Contact c JOIN Account a ON c.Id = a.Id"));
		assertEquals("The ContactId must be specified when getting Activities.", error(REST, "SELECT Id FROM Activity_EmailOpen"));
		assertEquals("The SegmentID must be specified when getting Segment's Contact.", error(REST, "SELECT Id FROM ContactSegmentData"));
		assertEquals("The ID must be specified when getting EmailDeployment", error(REST, "SELECT Id FROM EmailDeployment"));
		assertEquals("CampaignId is required for CampaignElement table.", error(REST, "SELECT Id FROM CampaignElement"));
		assertEquals("The ContactId must be specified when getting ContactEmailSubscription.",
				error(REST, "SELECT EmailGroupId FROM ContactEmailSubscription"));
		// COUNT is refused while parsing when the bulk API is off.
		assertEquals("Failed to parse query: 'The function \"COUNT\" only be supported when using Bulk API.'", error(REST, "SELECT COUNT(*) FROM Contact"));
		assertEquals("The bulk operation is not supported in REST API. Set the UseBulkAPI property to True.", error(REST, "SELECT * FROM LeadScoringModel"));
	}

	/** The engine completes what the service does not answer, and keeps exactly the rows the WHERE asks for. */
	@Test
	void completionRules() throws Exception {
		update(REST, "INSERT INTO Contact (EmailAddress, LastName) VALUES ('a@rule.com', 'Rule')");
		// Only the second contact has a City; the first has none.
		update(REST, "INSERT INTO Contact (EmailAddress, LastName, City) VALUES ('b@rule.com', 'Rule', 'Oslo')");
		List<String> ids = query(REST, "SELECT Id FROM Contact WHERE LastName = 'Rule'");
		// A field the service leaves out, or clears, reads as NULL.
		assertEquals(List.of("EmailAddress"), query(REST, "SELECT EmailAddress FROM Contact WHERE LastName = 'Rule' AND City <> 'Oslo'"));
		// ORDER BY 1 DESC sorts by the first selected column, EmailAddress, in descending order.
		assertEquals(List.of("EmailAddress", "b@rule.com", "a@rule.com"), query(REST, "SELECT EmailAddress FROM Contact WHERE LastName = 'Rule' ORDER BY 1 DESC"));
		// ids.get(2) is the second Rule contact. After this, neither Rule contact has a City, so
		// the bulk read with IS NULL returns both.
		update(REST, "UPDATE Contact SET City = NULL WHERE Id = " + ids.get(2));
		assertEquals(List.of("EmailAddress", "a@rule.com", "b@rule.com"), query(BULK, "SELECT EmailAddress FROM Contact WHERE LastName = 'Rule' AND City IS NULL"));
		// The bulk filter can't take IN: the rows are counted here.
		assertEquals(List.of("COUNT", "0"), query(BULK, "SELECT COUNT(*) FROM Contact WHERE LastName = 'Rule' AND City IN ('Rome', 'Oslo')"));
		// An input-only pseudo-column is the service's; a name that is no column fails.
		assertEquals(List.of("Id|EmailAddress", "8|seed@example.com"), query(REST, "SELECT Id, EmailAddress FROM ContactSegmentData WHERE SegmentID = 7 AND Id = 8"));
		assertEquals("Column Nonexistent not found", error(REST, "SELECT Id FROM Contact WHERE Nonexistent = 'x'"));
		assertEquals("Column Foo not found", error(REST, "INSERT INTO Contact (EmailAddress, Foo) VALUES ('f@rule.com', 'bar')"));
		// ContactId under OR does not count as specifying it, so the activity read is refused.
		assertEquals("The ContactId must be specified when getting Activities.", error(REST, "SELECT Id FROM Activity_EmailOpen WHERE ContactId = 8 OR ContactId = 9"));
		// A repeated id and a missing id give the matching row only once.
		assertEquals(List.of("Id", ids.get(1)), query(REST, "SELECT Id FROM Contact WHERE Id IN (" + ids.get(1) + ", " + ids.get(1) + ", 999999)"));
		assertEquals(List.of("Id"), query(REST, "SELECT Id FROM Contact LIMIT 0"));
		// An '=' under OR doesn't narrow the read to its value; THIS_WEEK is a range that a missing date is not in.
		assertEquals(List.of("EmailAddress", "a@rule.com", "b@rule.com"),
				query(REST, "SELECT EmailAddress FROM Contact WHERE Id = " + ids.get(1) + " OR EmailAddress = 'b@rule.com'"));
		assertEquals(List.of("OCTET_LENGTH|INDEXOF", "10|1"), query(REST,
				"SELECT OCTET_LENGTH(EmailAddress), INDEXOF(EmailAddress, '@') FROM Contact WHERE LastName = 'Rule' AND CreatedAt = THIS_WEEK LIMIT 1"));
		// Neither contact has a birth date, and THIS_WEEK is never true for a missing value.
		assertEquals(List.of("Id"), query(REST, "SELECT Id FROM Contact WHERE LastName = 'Rule' AND C_Birth_Date1 = THIS_WEEK"));
	}

	@Test
	void restWritesOnContactAccountCustomObjectFormAndEvent() throws Exception {
		assertEquals(1, update(REST, "INSERT INTO Contact (EmailAddress, FirstName) VALUES ('w@write.com', 'Wes')"));
		// get(1) is the first data row, below the header.
		String id = query(REST, "SELECT Id FROM Contact WHERE EmailAddress = 'w@write.com'").get(1);
		assertEquals(1, update(REST, "UPDATE Contact SET FirstName = 'West' WHERE Id = " + id));
		assertEquals(List.of("FirstName", "West"), query(REST, "SELECT FirstName FROM Contact WHERE Id = " + id));
		update(REST, "UPDATE Contact SET FirstName = NULL WHERE Id = " + id);
		// The cleared field reads as the text "null" through the helper.
		assertEquals(List.of("FirstName", "null"), query(REST, "SELECT FirstName FROM Contact WHERE Id = " + id));
		assertEquals(1, update(REST, "DELETE FROM Contact WHERE Id = " + id));
		assertEquals(List.of("Id"), query(REST, "SELECT Id FROM Contact WHERE EmailAddress = 'w@write.com'"));

		// Display names: the custom object, form and event fields are named as the service names them.
		// A datetime reads back as written and is found by the comparisons it satisfies.
		update("", "INSERT INTO Custom_Orders ([Order Number], Amount, [Order Date]) VALUES ('W-1', 12.5, '2024-03-01 10:00:00')");
		String order = query("", "SELECT ID FROM Custom_Orders WHERE [Order Number] = 'W-1' AND [Order Date] < '2024-03-01 12:00:00'").get(1);
		update("", "UPDATE Custom_Orders SET Amount = 99 WHERE ID = " + order);
		// The updated Amount reads back as "99", and the datetime text reads back unchanged.
		assertEquals(List.of("Order Number|Amount|Order Date", "W-1|99|2024-03-01 10:00:00"),
				query("", "SELECT [Order Number], Amount, [Order Date] FROM Custom_Orders WHERE ID = " + order));
		update("", "DELETE FROM Custom_Orders WHERE ID = " + order);
		assertEquals(List.of("ID"), query("", "SELECT ID FROM Custom_Orders WHERE [Order Number] = 'W-1'"));

		update("", "INSERT INTO Event_Webinar ([Email Address], Session) VALUES ('e@write.com', 'S1')");
		String reg = query("", "SELECT ID FROM Event_Webinar WHERE [Email Address] = 'e@write.com'").get(1);
		update("", "UPDATE Event_Webinar SET Session = 'S2' WHERE ID = " + reg);
		assertEquals(List.of("Session", "S2"), query("", "SELECT Session FROM Event_Webinar WHERE ID = " + reg));
		update("", "DELETE FROM Event_Webinar WHERE ID = " + reg);
		assertEquals(List.of("ID"), query("", "SELECT ID FROM Event_Webinar WHERE ID = " + reg));

		update("", "INSERT INTO Form_Signup ([First Name], [Email Address]) VALUES ('Fay', 'f@write.com')");
		assertEquals(List.of("First Name", "Fay"), query("", "SELECT [First Name] FROM Form_Signup WHERE [Email Address] = 'f@write.com'"));

		update("", "UPDATE ContactEmailSubscription SET IsSubscribed = true WHERE ContactId = 8 AND EmailGroupId = 4");
		assertEquals(List.of("IsSubscribed", "true"), query("", "SELECT IsSubscribed FROM ContactEmailSubscription WHERE ContactId = 8"));
		// Updating a subscription needs IsSubscribed in SET, and ContactId and EmailGroupId in
		// WHERE, as the two errors show.
		assertEquals("The Column 'IsSubscribed' value is missing for table ContactEmailSubscription.",
				error("", "UPDATE ContactEmailSubscription SET EmailGroupName = 'x' WHERE ContactId = 8 AND EmailGroupId = 4"));
		assertEquals("The Column 'EmailGroupId' value is missing for table ContactEmailSubscription.",
				error("", "UPDATE ContactEmailSubscription SET IsSubscribed = true WHERE ContactId = 8"));

		// An UPDATE with no Id condition is refused.
		assertEquals("To update, you must specify a positive number for the row count.", error(REST, "UPDATE Contact SET FirstName = 'X'"));
		// A DELETE with Ids joined by OR does not name a single Id, so it is refused.
		assertEquals("To delete, you must specify the Id.", error(REST, "DELETE FROM Contact WHERE Id = 8 OR Id = 9"));
		assertEquals("Column CreatedAt is read-only.", error("", "UPDATE Custom_Orders SET CreatedAt = '2024-01-01' WHERE ID = 1"));
		assertEquals("INSERT INTO SELECT queries are only supported when using the Bulk API.",
				error(REST, "INSERT INTO Contact (EmailAddress) SELECT EmailAddress FROM Contact"));
	}

	@Test
	void bulkReadsWritesAndCount() throws Exception {
		update(BULK, "INSERT INTO Contact (EmailAddress, FirstName, LastName) VALUES ('k@bulk.com', 'Kim', 'Bulk')");
		// ExternalIDColumn names the field to match on. This insert finds the Kim row by its
		// e-mail and overwrites FirstName while keeping LastName, so the read below finds "Kit"
		// under LastName 'Bulk'.
		update(BULK, "INSERT INTO Contact (EmailAddress, FirstName, ExternalIDColumn) VALUES ('k@bulk.com', 'Kit', 'C_EmailAddress')");
		assertEquals(List.of("EmailAddress|FirstName", "k@bulk.com|Kit"), query(BULK, "SELECT EmailAddress, FirstName FROM Contact WHERE LastName = 'Bulk'"));
		assertEquals(List.of("FirstName", "Kit"), query(BULK, "SELECT FirstName FROM Contact WHERE FirstName LIKE 'Ki%'"));
		// ExternalIDColumn by a column's own name upserts on that column, not on the unique CompanyName.
		update(BULK, "INSERT INTO Account (CompanyName, City, ExternalIDColumn) VALUES ('Initech', 'Lyon', 'City')");
		update(BULK, "INSERT INTO Account (CompanyName, City, ExternalIDColumn) VALUES ('Initrode', 'Lyon', 'City')");
		// Both inserts share the City value used as the match key, so the second replaced the
		// first and only one row remains.
		assertEquals(List.of("CompanyName", "Initrode"), query(BULK, "SELECT CompanyName FROM Account WHERE City = 'Lyon'"));
		// Subtracting 1 drops the header row.
		int contacts = query(BULK, "SELECT Id FROM Contact").size() - 1;
		assertEquals(List.of("COUNT", "" + contacts), query(BULK, "SELECT COUNT(*) FROM Contact"));
		// The model scores three filled profile fields (60) and five activities (100): rating B1.
		assertEquals(List.of("Rating|ProfileScore|EngagementScore", "B1|60|100"), query(BULK,
				"SELECT Rating, ProfileScore, EngagementScore FROM Contact WHERE LeadScoringName = 'Default Model' AND EmailAddress = 'seed@example.com'"));
		assertEquals("The \"Nope\" Lead Scoring Model does not exist.", error(BULK, "SELECT Rating FROM Contact WHERE LeadScoringName = 'Nope'"));

		for (int i = 1; i <= 5; i++) {
			// This inserts five orders with Amount 1 to 5.
			update(BULK, "INSERT INTO Custom_Orders (OrderNumber, EmailAddress, Amount) VALUES ('B-" + i + "', 'o" + i + "@bulk.com', " + i + ")");
		}
		assertEquals(List.of("OrderNumber|Amount", "B-4|4", "B-5|5"),
				query(BULK, "SELECT OrderNumber, Amount FROM Custom_Orders WHERE Amount > 3 AND Amount < 6 ORDER BY OrderNumber"));
		// The sum is 1 + 2 + 3 + 4 + 5 = 15 over 5 rows.
		assertEquals(List.of("SUM|COUNT", "15|5"), query(BULK, "SELECT SUM(Amount), COUNT(*) FROM Custom_Orders WHERE Amount < 6"));
		try (java.sql.Connection c = DriverManager.getConnection(base + BULK + "batchsize=2"); Statement st = c.createStatement()) {
			// With batchsize=2, the five rows go as batches of 2, 2 and 1, so LastResultInfo holds
			// three rows, each with Success "True".
			assertEquals(5, st.executeUpdate("INSERT INTO Contact (EmailAddress) SELECT EmailAddress FROM Custom_Orders WHERE Amount >= 1"));
			ResultSet rs = st.executeQuery("SELECT Success, ErrorMessage FROM LastResultInfo");
			for (int i = 0; i < 3; i++) {
				assertTrue(rs.next());
				assertEquals("True", rs.getString(1));
			}
		}
		assertEquals("" + (contacts + 5), query(BULK, "SELECT COUNT(*) FROM Contact").get(1));
		assertEquals(List.of("COUNT", "0"), query(BULK, "SELECT COUNT(*) FROM Activity_EmailOpen WHERE ContactId = 999"));
		assertEquals("The column [Email Address] must be specified when insert data into table Contact in bulk api.",
				error(BULK, "INSERT INTO Contact (FirstName) VALUES ('NoMail')"));
		assertEquals("The operation 'UPDATE' is not supported in Bulk API.", error(BULK, "UPDATE Contact SET FirstName = 'x' WHERE Id = 8"));
		assertEquals("The operation 'DELETE' is not supported in Bulk API.", error(BULK, "DELETE FROM Contact WHERE Id = 8"));
	}

	@Test
	void bulkProcedures() throws Exception {
		// A doubled single quote stands for one quote inside the quoted Query value.
		List<String> def = query(BULK, "EXEC CreateExportDefinition Query='SELECT EmailAddress FROM Contact WHERE LastName = ''Doe''', Name='Does'");
		String uri = def.get(1).split("\\|")[0];
		assertEquals("Uri|Name|ExportDefinitionId", def.get(0));
		List<String> got = query(BULK, "EXEC GetExportDefinition Uri='" + uri + "'");
		// The stored definition turns the WHERE into the service's filter syntax on the C_LastName
		// field.
		assertTrue(got.get(1).contains("'{{Contact.Field(C_LastName)}}'='Doe'"), got.get(1));
		// A sync of the definition, made directly, gives GetSyncLogs its logs.
		HttpResponse<String> sync = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + stub.port()
				+ "/api/bulk/2.0/syncs")).header("Authorization", "Basic " + Base64.getEncoder().encodeToString("TestCompany\\TestUser:TestPassword"
				.getBytes())).POST(HttpRequest.BodyPublishers.ofString("{\"syncedInstanceUri\":\"" + uri + "\"}")).build(), HttpResponse.BodyHandlers.ofString());
		// The sync id is taken from the "/syncs/<digits>" part of the response body.
		String syncId = sync.body().replaceAll(".*/syncs/(\\d+).*", "$1");
		List<String> logs = query(BULK, "EXEC GetSyncLogs SyncId='" + syncId + "'");
		assertTrue(logs.get(0).startsWith("severity|statusCode|message") && logs.size() > 1, logs.toString());
		assertEquals(List.of("Success", "true"), query(BULK, "EXEC DeleteExport Uri='" + uri + "'"));
		// Once deleted, the definition is gone and fetching it returns status 404.
		assertTrue(error(BULK, "EXEC GetExportDefinition Uri='" + uri + "'").startsWith("404 "));
		String opens = query(BULK, "EXEC CreateExportDefinition Query='SELECT ActivityType FROM Activity_EmailOpen', Name='opens'").get(1);
		// exportToken makes the read use the definition just created instead of creating a new
		// one.
		assertEquals(List.of("ActivityType", "EmailOpen"), query(BULK + "exportToken=" + opens.split("\\|")[0], "SELECT ActivityType FROM Activity_EmailOpen"));

		String id = query(REST, "SELECT Id FROM Contact WHERE Id = 8").get(1);
		assertEquals(List.of("success", "true"), query(BULK, "EXEC UnsubscribeContacts ContactIds='" + id + "', EmailGroupID='4'"));
		assertEquals(List.of("IsSubscribed", "false"), query(REST, "SELECT IsSubscribed FROM ContactEmailSubscription WHERE ContactId = 8"));
		query(BULK, "EXEC SubscribeContacts ContactIds='" + id + "', EmailGroupID='4'");
		assertEquals(List.of("IsSubscribed", "true"), query(REST, "SELECT IsSubscribed FROM ContactEmailSubscription WHERE ContactId = 8"));
		assertEquals(List.of("success", "true"), query(BULK, "EXEC ClearImportDefinitions"));
		assertEquals("Bulk export failed: Property UseBulkApi should be set to true", error(REST, "EXEC SubscribeContacts ContactIds='8', EmailGroupID='4'"));
		assertEquals("The parameter EmailGroupID can not be null or empty.", error(BULK, "EXEC SubscribeContacts ContactIds='8'"));
	}

	@Test
	void oauthTokensAuthorizeStatements() throws Exception {
		String root = "http://127.0.0.1:" + stub.port();
		String oauth = "OAuthClientId=test-client;OAuthClientSecret=test-secret;CallbackURL=http://localhost/cb;OAuthAuthorizationURL=" + root
				+ "/auth/oauth2/authorize;OAuthAccessTokenURL=" + root + "/auth/oauth2/token;";
		String url = query(oauth, "EXEC GetOAuthAuthorizationURL State='s1'").get(1);
		// The redirect URI is percent-encoded, scope is full, and the State argument is added
		// last.
		assertEquals(root + "/auth/oauth2/authorize?response_type=code&client_id=test-client&redirect_uri=http%3A%2F%2Flocalhost%2Fcb&scope=full&state=s1", url);
		HttpURLConnection h = (HttpURLConnection) URI.create(url).toURL().openConnection();
		// Redirects are not followed, so the Location header that carries the code can be read.
		h.setInstanceFollowRedirects(false);
		String code = h.getHeaderField("Location").replaceAll(".*code=([^&]*).*", "$1");
		List<String> token = query(oauth, "EXEC GetOAuthAccessToken Verifier='" + code + "'");
		assertEquals("OAuthAccessToken|OAuthRefreshToken|ExpiresIn|TokenType", token.get(0));
		String[] t = token.get(1).split("\\|");
		// This connection carries only the access token, with no company, user or password.
		String bearer = "URL=" + root + ";OAuthAccessToken=" + t[0] + ";" + REST;
		try (java.sql.Connection c = DriverManager.getConnection("jdbc:oracleeloqua:" + bearer); Statement st = c.createStatement()) {
			assertTrue(st.executeQuery("SELECT Id FROM Contact WHERE Id = 8").next());
		}
		assertTrue(query(oauth, "EXEC RefreshOAuthAccessToken OAuthRefreshToken='" + t[1] + "'").get(1).endsWith("|28800|bearer"));
		// The same refresh token fails a second time with status 400.
		assertTrue(error(oauth, "EXEC RefreshOAuthAccessToken OAuthRefreshToken='" + t[1] + "'").startsWith("400 "));
	}

	@Test
	void schemasAndMetadata() throws Exception {
		List<String> rest = query("", "SELECT * FROM Contact WHERE Id = 8");
		// With display names on, the Contact schema starts with ID and uses names with spaces.
		assertTrue(rest.get(0).startsWith("ID|AccountName|") && rest.get(0).contains("|Email Address|First Name|"), rest.get(0));
		assertTrue(query(REST, "SELECT * FROM Contact WHERE Id = 8").get(0).contains("|EmailAddress|FirstName|"));
		// subList keeps only the header. The bulk schema puts the scoring columns first and
		// ExternalIDColumn last.
		List<String> bulk = query("UseBulkAPI=true", "SELECT * FROM Contact WHERE Id = 8").subList(0, 1);
		assertTrue(bulk.get(0).startsWith("Rating|ProfileScore|EngagementScore|") && bulk.get(0).contains("|Email Address|")
				&& bulk.get(0).endsWith("|ExternalIDColumn"), bulk.get(0));
		// ID = 0 matches nothing, but the header row still shows the schema.
		assertTrue(query("", "SELECT * FROM Custom_Orders WHERE ID = 0").get(0).startsWith("ID|ContactID|CreatedAt|UpdatedAt|UniqueCode|IsMapped|"));
		assertTrue(query("", "SELECT * FROM Form_Signup WHERE ID = 0").get(0).endsWith("|SubmittedAt"));
		try (java.sql.Connection c = DriverManager.getConnection(base + REST)) {
			ResultSetMetaData md = c.createStatement().executeQuery("SELECT Id, CreatedAt, IsSubscribed FROM Contact WHERE Id = 8").getMetaData();
			// In java.sql.Types these codes are BIGINT, TIMESTAMP and BOOLEAN, followed by
			// precisions 19 and 23.
			assertEquals(List.of(-5, 93, 16, 19, 23), List.of(md.getColumnType(1), md.getColumnType(2), md.getColumnType(3), md.getPrecision(1), md.getPrecision(2)));
			PreparedStatement ps = c.prepareStatement("UPDATE Contact SET FirstName = ? WHERE Id = ?");
			ParameterMetaData pm = ps.getParameterMetaData();
			// The SET value is VARCHAR (12), and the Id it is compared with is BIGINT (-5).
			assertEquals(List.of(12, -5), List.of(pm.getParameterType(1), pm.getParameterType(2)));
			pm = c.prepareStatement("SELECT Id FROM Custom_Orders WHERE ContactID = ?").getParameterMetaData();
			assertEquals(ParameterMetaData.parameterNoNulls, pm.isNullable(1));
			ps.setString(1, "Samuel");
			ps.setLong(2, 8);
			// This changes the first name of the seeded contact 8, which the read below checks.
			assertEquals(1, ps.executeUpdate());
		}
		assertEquals(List.of("FirstName", "Samuel"), query(REST, "SELECT FirstName FROM Contact WHERE Id = 8"));
	}
}
