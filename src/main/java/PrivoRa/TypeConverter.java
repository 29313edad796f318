/*
 * Converts between the Java values the engine carries: to text, numbers, booleans and SQL
 * date-time types, plus ordering and parsing from text. Numeric conversions all go through
 * asBigDecimal and date conversions all go through asTimestamp. fromText picks one of them by a
 * java.sql.Types code, so a change to those two methods reaches every caller.
 */
package PrivoRa;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;

/** Conversions between the engine's values (all static; ScalarFunction.converter reaches them too). */
public class TypeConverter {
	public static String asString(Object v, String def) {
		if (v == null) {
			return def;
		}
		if (v instanceof Time) {
			// Times print with milliseconds and then have trailing zeros trimmed, so 12:30:00.000
			// prints as 12:30:00 and 12:30:00.500 as 12:30:00.5.
			return trimFraction(new SimpleDateFormat("HH:mm:ss.SSS").format((Time) v));
		}
		if (v instanceof Timestamp) {
			return trimFraction(v.toString());
		}
		if (v instanceof Double || v instanceof Float) {
			return StringUtils.formatDouble(((Number) v).doubleValue());
		}
		if (v instanceof byte[]) {
			return new String((byte[]) v, StandardCharsets.UTF_8);
		}
		return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
	}

	/** The value as an int; def for null; a value that is no number throws. */
	public static int asInt(Object v, int def) throws ServiceException {
		// Goes through BigDecimal.intValue, so a fraction is dropped: "3.7" gives 3.
		return v == null ? def : asBigDecimal(v).intValue();
	}

	public static long asLong(Object v, long def) throws ServiceException {
		return v == null ? def : asBigDecimal(v).longValue();
	}

	public static double asDouble(Object v, double def) throws ServiceException {
		return v == null ? def : asBigDecimal(v).doubleValue();
	}

	public static BigDecimal asBigDecimal(Object v) throws ServiceException {
		if (v == null || v instanceof BigDecimal) {
			return (BigDecimal) v;
		}
		if (v instanceof Boolean) {
			return ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		try {
			// Numbers are parsed from their own toString; other values are trimmed first, so " 42
			// " gives 42.
			return v instanceof Number ? new BigDecimal(v.toString()) : new BigDecimal(v.toString().trim());
		} catch (NumberFormatException e) {
			// Booleans were mapped to 1 and 0 above; any other text that is not a number fails
			// here.
			throw ServiceErrors.create("Convert", "The value {0} is not a number.", v);
		}
	}

	public static boolean asBoolean(Object v) throws ServiceException {
		if (v == null || v instanceof Boolean) {
			return Boolean.TRUE.equals(v);
		}
		// Any non-zero number is true; other values go through StringUtils.parseBoolean with false
		// as its default.
		return v instanceof Number ? ((Number) v).doubleValue() != 0 : StringUtils.parseBoolean(v.toString(), false);
	}

	public static Timestamp asTimestamp(Object v) throws ServiceException {
		if (v == null || v instanceof Timestamp) {
			return (Timestamp) v;
		}
		if (v instanceof java.util.Date) {
			return new Timestamp(((java.util.Date) v).getTime());
		}
		// Text is parsed with DateTime.parse and then converted through LocalDateTime.
		DateTime d = v instanceof DateTime ? (DateTime) v : DateTime.parse(v.toString(), true, true);
		return Timestamp.valueOf(d.toLocalDateTime());
	}

	public static java.sql.Date asDate(Object v) throws ServiceException {
		Timestamp t = asTimestamp(v);
		// The time of day is dropped, keeping only the local date.
		return t == null ? null : java.sql.Date.valueOf(t.toLocalDateTime().toLocalDate());
	}

	public static Time asTime(Object v) throws ServiceException {
		// Text without a hyphen is taken as a bare time and given the date 1970-01-01 so
		// asTimestamp can read it; " 09:15 " becomes 1970-01-01 09:15.
		if (v instanceof String && ((String) v).indexOf('-') < 0) {
			v = "1970-01-01 " + ((String) v).trim();
		}
		Timestamp t = asTimestamp(v);
		return t == null ? null : new Time(t.getTime());
	}

	/**
	 * Compares two non-null values: as numbers when both are or parse as numbers, as timestamps
	 * when one is a date, else as text ignoring case.
	 */
	public static int compare(Object a, Object b) {
		try {
			// Booleans are checked first, so true against 1 compares as two booleans and is equal.
			if (a instanceof Boolean || b instanceof Boolean) {
				return Boolean.compare(asBoolean(a), asBoolean(b));
			}
			if (a instanceof java.util.Date || b instanceof java.util.Date) {
				return asTimestamp(a).compareTo(asTimestamp(b));
			}
			// Any conversion failure, such as abc against 5, sends both sides to the catch, which
			// compares their text ignoring case.
			return asBigDecimal(a).compareTo(asBigDecimal(b));
		} catch (Exception e) {
			return asString(a, "").compareToIgnoreCase(asString(b, ""));
		}
	}

	/** A value of the service's text form as the Java type of sqlType; text that does not convert stays text. */
	public static Object fromText(String raw, int sqlType) {
		// && binds before ||: null always gives null, and an empty string gives null for every
		// type except VARCHAR and CHAR, which keep it.
		if (raw == null || raw.isEmpty() && sqlType != Types.VARCHAR && sqlType != Types.CHAR) {
			return null;
		}
		try {
			// Example: "42" with INTEGER gives Integer 42, while "x" with INTEGER fails in
			// asBigDecimal and its ServiceException brings back "x".
			switch (sqlType) {
			case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT:
				return asInt(raw, 0);
			case Types.BIGINT:
				return asLong(raw, 0);
			case Types.DOUBLE: case Types.FLOAT: case Types.REAL:
				return asDouble(raw, 0);
			case Types.DECIMAL: case Types.NUMERIC:
				return asBigDecimal(raw);
			case Types.BOOLEAN: case Types.BIT:
				return asBoolean(raw);
			case Types.TIMESTAMP:
				return asTimestamp(raw);
			case Types.DATE:
				return asDate(raw);
			case Types.TIME:
				return asTime(raw);
			default:
				return raw;
			}
		} catch (ServiceException e) {
			return raw;
		}
	}

	/** Drops trailing zeros of the fraction, and the point when none is left. */
	private static String trimFraction(String s) {
		// The dot check keeps times like 10:00:00 intact, since without it the pattern would strip
		// their trailing zeros.
		return s.indexOf('.') < 0 ? s : s.replaceAll("\\.?0+$", "");
	}
}
