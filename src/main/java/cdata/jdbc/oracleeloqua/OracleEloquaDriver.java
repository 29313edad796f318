/*
 * Registers itself with DriverManager when the class loads, then answers connect for URLs that
 * start with jdbc:oracleeloqua:. It hands the whole URL and the properties to PrivoRa.Connection.
 * The static factories let the engine package create this package's statement, result set and
 * metadata classes, whose constructors are package-private.
 */
package cdata.jdbc.oracleeloqua;

import PrivoRa.Column;
import PrivoRa.Command;
import PrivoRa.Connection;
import PrivoRa.SelectQuery;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The driver's start: accepts {@code jdbc:oracleeloqua:Key=Value;...} URLs and opens a
 * {@link Connection}. It also creates this package's statement, result set and metadata classes
 * for the engine, whose constructors are package-private.
 */
public class OracleEloquaDriver implements Driver {
  static final String PREFIX = "jdbc:oracleeloqua:";

  static {
    try {
      // Loading the class is enough to register an instance; a failure stops class initialisation.
      DriverManager.registerDriver(new OracleEloquaDriver());
    } catch (SQLException ex) {
      throw new ExceptionInInitializerError(ex);
    }
  }

  public java.sql.Connection connect(String url, Properties info) throws SQLException {
    // Returns null for another driver's URL, so DriverManager moves on to the next driver.
    return acceptsURL(url) ? new Connection(url, info) : null;
  }

  public boolean acceptsURL(String url) {
    // The prefix match ignores case, so JDBC:OracleEloqua:User=x is accepted too.
    return url != null && url.regionMatches(true, 0, PREFIX, 0, PREFIX.length());
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
    // No connection properties are described to tools.
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion() {
    return 1;
  }

  public int getMinorVersion() {
    return 0;
  }

  public boolean jdbcCompliant() {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }

  public static OracleEloquaStatement newStatement(Connection connection, int type, int concurrency, int holdability) throws SQLException {
    return new OracleEloquaStatement(connection, type, concurrency, holdability);
  }

  public static OracleEloquaSPResultSet newResultSet(Command command, Connection connection) throws SQLException {
    return new OracleEloquaSPResultSet(command, connection);
  }

  public static OracleEloquaResultSetMetaData newMetaData(Connection connection, Column[] columns, SelectQuery query) throws SQLException {
    return new OracleEloquaResultSetMetaData(connection, columns, query);
  }
}
