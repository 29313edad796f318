/*
 * Wraps a java.util.logging logger, named PrivoRa when no name is given. Numeric driver levels are
 * mapped to logging levels, and coded messages are formatted through ServiceErrors.
 */
package PrivoRa;

import java.util.logging.Level;

/**
 * The driver's diagnostics over java.util.logging: level 1 is an error, 2 a warning, 3 and more
 * are detail.
 */
public class Logger {
	private final java.util.logging.Logger log;

	private Logger(String name) {
		log = java.util.logging.Logger.getLogger(name == null ? "PrivoRa" : name);
	}

	public static Logger get(String name) {
		return new Logger(name);
	}

	public void log(int level, String message) {
		// Level 3 and above logs at FINE, and zero or negative levels count as errors.
		Level l = Level.FINE;
		if (level <= 1) {
			l = Level.SEVERE;
		} else if (level == 2) {
			l = Level.WARNING;
		}
		log.log(l, message);
	}

	public void log(int level, String code, String format, Object... args) {
		log(level, code + ": " + ServiceErrors.format(format, args));
	}
}
