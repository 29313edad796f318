/*
 * Wraps a LocalDateTime with a flag telling whether it is UTC or in the JVM's default zone.
 * toDate, getTimestamp, toUniversal and format read the flag to pick the zone. getTicks, toString
 * and the field getters use the wall clock as stored. parse converts any offset it reads to UTC,
 * and addDays and addHours change this object and return it, so every holder of a shared instance
 * sees the change.
 */
package PrivoRa;

import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.Date;
import java.util.TimeZone;

/**
 * A wall-clock date and time that is either local (the JVM's zone) or UTC. addDays and addHours
 * change the object.
 */
public class DateTime {
	/**
	 * Accepts a date alone, or a date with HH:mm. The 'T' and the space before the time are both
	 * optional, as are :ss, a 1 to 9 digit fraction, and an offset as +HH:MM, +HHMM or Z.
	 */
	private static final DateTimeFormatter PARSER = new DateTimeFormatterBuilder().parseCaseInsensitive()
			.appendPattern("yyyy-MM-dd").optionalStart().optionalStart().appendLiteral('T').optionalEnd()
			.optionalStart().appendLiteral(' ').optionalEnd().appendPattern("HH:mm").optionalStart().appendPattern(":ss")
			.optionalStart().appendFraction(ChronoField.NANO_OF_SECOND, 1, 9, true).optionalEnd().optionalEnd()
			.optionalStart().appendOffset("+HH:MM", "Z").optionalEnd().optionalStart().appendOffset("+HHMM", "Z")
			.optionalEnd().optionalEnd().toFormatter();
	/**
	 * The ticks at the Unix epoch, so epoch-based seconds plus this give ticks counted from year
	 * 1.
	 */
	private static final long EPOCH_TICKS = 621355968000000000L;

	private LocalDateTime value;
	private final boolean utc;

	private DateTime(LocalDateTime value, boolean utc) {
		this.value = value;
		this.utc = utc;
	}

	/** Now, local. */
	public DateTime() {
		this(LocalDateTime.now(), false);
	}

	public DateTime(int year, int month, int day, int hour, int minute, int second) {
		this(LocalDateTime.of(year, month, day, hour, minute, second), false);
	}

	/** fraction is the digits after the seconds' decimal point: 5 is .5, 123 is .123. */
	public DateTime(int year, int month, int day, int hour, int minute, int second, int fraction) {
		this(year, month, day, hour, minute, second);
		// The digit count scales the fraction into nanoseconds: 123 has 3 digits, so 123 × 10^6 =
		// 123000000 ns. 5 gives 5 × 10^8, or .5 s.
		int digits = fraction <= 0 ? 9 : Integer.toString(fraction).length();
		value = value.withNano(fraction <= 0 ? 0 : (int) (fraction * Math.pow(10, 9 - digits)));
	}

	/** Now, in UTC. */
	public static DateTime now() {
		return new DateTime(LocalDateTime.now(ZoneOffset.UTC), true);
	}

	/**
	 * Parses yyyy-MM-dd with an optional time (after 'T' or a space), fraction and zone offset. A
	 * value with an offset becomes UTC; one without is local when local is set, else UTC. A bad
	 * value throws when strict is set and gives null otherwise.
	 */
	public static DateTime parse(String s, boolean local, boolean strict) throws ServiceException {
		try {
			java.time.temporal.TemporalAccessor t = PARSER.parse(s.trim());
			// A date with no time becomes midnight.
			LocalDateTime v = t.isSupported(ChronoField.HOUR_OF_DAY) ? LocalDateTime.from(t)
					: java.time.LocalDate.from(t).atStartOfDay();
			if (t.isSupported(ChronoField.OFFSET_SECONDS)) {
				// The instant is shifted to UTC, so 10:00+02:00 is stored as 08:00 with the UTC
				// flag set.
				return new DateTime(OffsetDateTime.of(v, ZoneOffset.ofTotalSeconds(t.get(ChronoField.OFFSET_SECONDS)))
						.withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime(), true);
			}
			return new DateTime(v, !local);
		} catch (RuntimeException e) {
			if (strict) {
				throw ServiceErrors.create("DateTime", "The value {0} is not a valid datetime.", s);
			}
			return null;
		}
	}

	/** The same instant in UTC. */
	public DateTime toUniversal() {
		// A local value is read in the system default zone and moved to UTC; a UTC value is only
		// copied.
		return new DateTime(utc ? value : value.atZone(ZoneId.systemDefault()).withZoneSameInstant(ZoneOffset.UTC).toLocalDateTime(), true);
	}

	/** The same instant in UTC. */
	public DateTime normalize() {
		return toUniversal();
	}

	/** .NET ticks (100 ns since 0001-01-01) of the wall clock. */
	public long getTicks() {
		// Uses the wall clock as if it were UTC whatever the flag, so local and UTC values with
		// the same clock give the same ticks. For example, epoch second 1 with 500 ns gives
		// 10000000 + 5 + EPOCH_TICKS.
		return value.toEpochSecond(ZoneOffset.UTC) * 10000000L + value.getNano() / 100 + EPOCH_TICKS;
	}

	/** Unix seconds of the instant. */
	public long getTimestamp() {
		return toDate().getTime() / 1000;
	}

	public Date toDate() {
		return Date.from(utc ? value.toInstant(ZoneOffset.UTC) : value.atZone(ZoneId.systemDefault()).toInstant());
	}

	LocalDateTime toLocalDateTime() {
		return value;
	}

	public DateTime addHours(int hours) {
		value = value.plusHours(hours);
		return this;
	}

	public DateTime addDays(int days) {
		value = value.plusDays(days);
		return this;
	}

	/** 0 for Sunday up to 6 for Saturday. */
	public int getDayOfWeek() {
		// java.time numbers Monday 1 through Sunday 7. Mapping Sunday to 0 leaves Saturday at 6.
		return value.getDayOfWeek() == DayOfWeek.SUNDAY ? 0 : value.getDayOfWeek().getValue();
	}

	public int getYear() {
		return value.getYear();
	}

	/** 1 to 12. */
	public int getMonth() {
		return value.getMonthValue();
	}

	public int getDay() {
		return value.getDayOfMonth();
	}

	/** Formats with a SimpleDateFormat pattern. */
	public String format(String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		// Without this, SimpleDateFormat prints in the default zone, which already matches a local
		// value's wall clock.
		if (utc) {
			f.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
		return f.format(toDate());
	}

	@Override
	public String toString() {
		// Ignores both the UTC flag and any fraction of a second.
		return value.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
	}
}
