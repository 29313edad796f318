package cdata.jdbc.oracleeloqua;

import PrivoRa.AbstractResultSetMetaData;
import PrivoRa.Connection;
import PrivoRa.Column;
import PrivoRa.SelectQuery;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * A ResultSet Meta Data object describes the structure of the associated ResultSet.
 */
public class OracleEloquaResultSetMetaData extends AbstractResultSetMetaData implements ResultSetMetaData {

  /**
   * Package-private, so only code in this package creates it. It adds nothing of its own: columns,
   * query and connection go straight to the base class, which answers every metadata call.
   */
  OracleEloquaResultSetMetaData(Connection connection, Column[] columns, SelectQuery query) throws SQLException {
    super(connection, columns, query);
  }

}
