package PrivoRa;

import java.sql.SQLException;

/**
 * The one error of the driver: a code naming the part that raised it, and the message. It is a
 * SQLException, so it reaches JDBC callers as it is.
 */
public class ServiceException extends SQLException {
	private final String code;

	public ServiceException(String code, String message) {
		super(message);
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
