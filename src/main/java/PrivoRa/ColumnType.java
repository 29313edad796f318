/*
 * An immutable value: the constructor sets the four public fields once.
 */
package PrivoRa;

/** A result column's java.sql.Types type and sizes. */
public class ColumnType {
	public final int sqlType;
	public final int size;
	public final int precision;
	public final int scale;

	public ColumnType(int sqlType, int size, int precision, int scale) {
		this.sqlType = sqlType;
		this.size = size;
		this.precision = precision;
		this.scale = scale;
	}
}
