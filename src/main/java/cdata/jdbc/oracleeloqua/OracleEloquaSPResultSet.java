package cdata.jdbc.oracleeloqua;

import PrivoRa.AbstractResultSet;
import PrivoRa.Command;
import PrivoRa.Connection;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * OracleEloquaSPResultSet is an implementation of ResultSet, which is a cursor for a table of data produced by executing a query.
 */
public class OracleEloquaSPResultSet extends AbstractResultSet implements ResultSet {

  /**
   * Package-private, so only this package opens these cursors. Rows come from the given command,
   * and all cursor behaviour is inherited.
   */
  OracleEloquaSPResultSet(Command command, Connection connection) throws SQLException {
    super(command, connection);
  }

}
