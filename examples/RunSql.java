/*
 * Runs each SQL argument in turn on one connection opened from the URL in args[0], which must be
 * present, binding any "-p" values that follow a statement as its string parameters. For each
 * statement it prints either the update count, or a header of column label, type name and class
 * followed by one line per row. A failing statement prints its message and the loop goes on to the
 * next one; a failing connection ends the run.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs SQL statements through the driver and prints what each returns: the column labels (with
 * their type and Java class) and the rows, the update count, or the error's message.
 *
 * Usage: java -cp target/oracleeloqua-1.0.0.jar examples/RunSql.java URL SQL [-p VALUE ...] [SQL ...]
 * Each "-p VALUE" binds the next ? of the statement before it.
 */
public class RunSql {
	public static void main(String[] args) {
		try (Connection conn = DriverManager.getConnection(args[0])) {
			for (int i = 1; i < args.length; i++) {
				String sql = args[i];
				List<String> values = new ArrayList<>();
				// Consumes "-p VALUE" pairs after the statement and moves i past them, so the
				// outer loop's i++ lands on the next statement: SQL -p a -p b NEXT binds a and b,
				// then runs NEXT. A trailing "-p" with no value fails the i + 2 check and is run
				// as a statement itself.
				while (i + 2 < args.length && args[i + 1].equals("-p")) {
					values.add(args[i + 2]);
					i += 2;
				}
				System.out.println("> " + sql + (values.isEmpty() ? "" : "  " + values));
				try (PreparedStatement st = conn.prepareStatement(sql)) {
					for (int p = 0; p < values.size(); p++) {
						// JDBC parameters are 1-based, and every value is bound as a string.
						st.setString(p + 1, values.get(p));
					}
					if (!st.execute()) {
						System.out.println(st.getUpdateCount() + " row(s) affected");
						continue;
					}
					ResultSet rs = st.getResultSet();
					ResultSetMetaData md = rs.getMetaData();
					StringBuilder line = new StringBuilder();
					for (int c = 1; c <= md.getColumnCount(); c++) {
						line.append(c > 1 ? " | " : "").append(md.getColumnLabel(c)).append(" (")
							.append(md.getColumnTypeName(c)).append(", ").append(md.getColumnClassName(c)).append(')');
					}
					System.out.println(line);
					while (rs.next()) {
						line.setLength(0);
						for (int c = 1; c <= md.getColumnCount(); c++) {
							line.append(c > 1 ? " | " : "").append(rs.getString(c));
						}
						System.out.println(line);
					}
				} catch (SQLException ex) {
					System.out.println("Error: " + ex.getMessage());
				}
			}
		} catch (SQLException ex) {
			System.out.println("Error: " + ex.getMessage());
		}
	}
}
