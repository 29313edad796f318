package PrivoRa;

/**
 * The one error factory: messages with {n} placeholders become ServiceExceptions.
 */
public final class ServiceErrors {
	private ServiceErrors() {
	}

	public static ServiceException create(String message) {
		return new ServiceException("", message);
	}

	public static ServiceException create(String code, String message, Object... args) {
		return new ServiceException(code, args == null || args.length == 0 ? message : format(message, args));
	}

	public static String format(String pattern, Object... args) {
		StringBuilder sb = new StringBuilder(pattern);
		for (int i = 0; args != null && i < args.length; i++) {
			String key = "{" + i + "}";
			for (int at = sb.indexOf(key); at >= 0; at = sb.indexOf(key, at + 1)) {
				sb.replace(at, at + key.length(), String.valueOf(args[i]));
			}
		}
		return sb.toString();
	}

	public static String localize(String message) {
		return message;
	}

	public static ServiceException wrap(Exception e) {
		return e instanceof ServiceException ? (ServiceException) e : new ServiceException("", ExceptionUtils.getMessage(e));
	}
}
