/*
 * Reuses the SelectQuery shape for EXEC, with the procedure in the table's place, so getTableName
 * and toSql give its name and the EXEC text with its named arguments.
 */
package PrivoRa;

/** EXEC procedure name = value, ...; the items are the named arguments. */
public class ExecStatement extends SelectQuery {
	private final TableRef procedure;

	public ExecStatement(TableRef procedure) {
		this.procedure = procedure;
	}

	/** The procedure's name. */
	@Override
	public String getTableName() {
		return procedure.getName();
	}

	@Override
	public String toSql() {
		return "EXEC " + procedure.toSql() + assignmentsSql(" ");
	}
}
