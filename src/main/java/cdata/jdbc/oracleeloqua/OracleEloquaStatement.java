/*
 * Exposes the shared statement base as a JDBC Statement, adding no behaviour of its own.
 */
package cdata.jdbc.oracleeloqua;

import PrivoRa.AbstractStatement;
import PrivoRa.Connection;

import java.sql.SQLException;
import java.sql.Statement;

/**
  An implementation of a SQL statement.
 */
public class OracleEloquaStatement extends AbstractStatement implements Statement {

  public OracleEloquaStatement(Connection connection, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
    // The type, concurrency and holdability arguments are passed through unchanged, after a fixed
    // 2 that is the same for every statement.
    super(connection, 2, resultSetType, resultSetConcurrency, resultSetHoldability);
  }

}
