/*
 * Maps java.sql.Types codes to the service's type names, to Java class names, and to default size,
 * precision and scale. Each switch has its own fallback. A code none of them lists becomes string,
 * java.lang.String and a column 2000 wide.
 */
package PrivoRa;

import java.sql.Types;

/** java.sql.Types codes to the service's type names, Java class names and default sizes. */
public final class TypeMapper {
	private TypeMapper() {
	}

	public static String toTypeName(int sqlType) {
		switch (sqlType) {
		case Types.TIMESTAMP:
			return "datetime";
		case Types.DATE:
			return "date";
		case Types.TIME:
			return "time";
		// All three integer widths share int; BIGINT alone is long.
		case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT:
			return "int";
		case Types.BIGINT:
			return "long";
		// The decimal types are named double here, while getJavaClassName gives them BigDecimal.
		case Types.DOUBLE: case Types.FLOAT: case Types.REAL: case Types.DECIMAL: case Types.NUMERIC:
			return "double";
		case Types.BOOLEAN: case Types.BIT:
			return "boolean";
		default:
			return "string";
		}
	}

	public static String getJavaClassName(int sqlType) {
		switch (sqlType) {
		case Types.TIMESTAMP:
			return "java.sql.Timestamp";
		case Types.DATE:
			return "java.sql.Date";
		case Types.TIME:
			return "java.sql.Time";
		case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT:
			return "java.lang.Integer";
		case Types.BIGINT:
			return "java.lang.Long";
		case Types.DOUBLE: case Types.FLOAT: case Types.REAL:
			return "java.lang.Double";
		case Types.DECIMAL: case Types.NUMERIC:
			return "java.math.BigDecimal";
		case Types.BOOLEAN: case Types.BIT:
			return "java.lang.Boolean";
		case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB:
			// [B is the JVM's class name for byte[].
			return "[B";
		default:
			return "java.lang.String";
		}
	}

	/** {size, precision, scale}: those given, else sqlType's defaults. */
	public static int[] resolveSizes(ColumnList meta, int sqlType, Integer size, Integer precision, Integer scale, boolean flag) {
		int[] defaults;
		switch (sqlType) {
		// Only these five codes have their own defaults; FLOAT, NUMERIC, DATE and the rest share
		// the last row.
		case Types.INTEGER:
			defaults = new int[] { 10, 10, 0 };
			break;
		case Types.BIGINT:
			defaults = new int[] { 19, 19, 0 };
			break;
		case Types.DOUBLE:
			defaults = new int[] { 15, 15, 0 };
			break;
		case Types.DECIMAL:
			defaults = new int[] { 38, 38, 10 };
			break;
		case Types.TIMESTAMP:
			defaults = new int[] { 23, 23, 3 };
			break;
		default:
			defaults = new int[] { 2000, 0, 0 };
		}
		// Each given value overrides its own default: DECIMAL with size 20 and nothing else gives
		// {20, 38, 10}, and VARCHAR with nothing given gives {2000, 0, 0}.
		return new int[] { size != null ? size : defaults[0], precision != null ? precision : defaults[1], scale != null ? scale : defaults[2] };
	}
}
