/*
 * Wraps a JDBC connection it does not close. prepare copies the SQL, turning @name markers into
 * positional ? placeholders, and leaves quoted text as written. It then binds each marker in order
 * to the parameter of that name. execute runs an update through prepare and closes the statement
 * afterwards.
 */
package PrivoRa;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A session on the destination database. Its SQL names values @name; each becomes a ? bound to the
 * parameter of that name, so no value is pasted into the text.
 */
public class DbSession {
	private final Connection connection;

	public DbSession(Connection connection) {
		this.connection = connection;
	}

	public Connection getConnection() {
		return connection;
	}

	/** Runs a statement that gives no rows; returns its update count. */
	public int execute(String sql, ParameterList params) throws SQLException {
		try (PreparedStatement st = prepare(sql, params)) {
			return st.executeUpdate();
		}
	}

	/**
	 * Prepares the SQL with each @name (a letter or _, then letters, digits or _) outside '...', "..."
	 * and `...` turned into ? and bound to its parameter. A name without a parameter throws.
	 */
	public PreparedStatement prepare(String sql, ParameterList params) throws SQLException {
		StringBuilder text = new StringBuilder();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < sql.length(); i++) {
			char c = sql.charAt(i);
			int end = i + 1;
			if (c == '\'' || c == '"' || c == '`') {
				// An unmatched quote copies the rest of the text, so markers after it stay as
				// written.
				end = sql.indexOf(c, i + 1) + 1;
				end = end == 0 ? sql.length() : end;
				text.append(sql, i, end);
			} else if (c == '@' && end < sql.length() && (Character.isLetter(sql.charAt(end)) || sql.charAt(end) == '_')) {
				while (end < sql.length() && (Character.isLetterOrDigit(sql.charAt(end)) || sql.charAt(end) == '_')) {
					end++;
				}
				// For "a = @id AND b = '@x'" the text becomes "a = ? AND b = '@x'" and names holds
				// only id.
				names.add(sql.substring(i + 1, end));
				text.append('?');
			} else {
				text.append(c);
			}
			// Setting i to end - 1 lets the loop's i++ resume right after the quoted text or the
			// name.
			i = end - 1;
		}
		PreparedStatement st = connection.prepareStatement(text.toString());
		try {
			// A name used twice is bound twice, at its 1-based positions in order.
			for (int i = 0; i < names.size(); i++) {
				QueryParameter p = params == null ? null : params.find(names.get(i));
				if (p == null) {
					throw new SQLException("No value for parameter @" + names.get(i) + ".");
				}
				if (p.getValue().isNull()) {
					// A null value is bound with the parameter's SQL type, so the driver knows the
					// column type.
					st.setNull(i + 1, p.getSqlType());
				} else {
					st.setObject(i + 1, p.getValue().getObject(), p.getSqlType());
				}
			}
			return st;
		} catch (SQLException e) {
			// A failed bind closes the statement before rethrowing. On success the caller owns the
			// statement and must close it.
			st.close();
			throw e;
		}
	}
}
