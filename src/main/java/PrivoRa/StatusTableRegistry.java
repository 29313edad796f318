package PrivoRa;

/**
 * Holds the status table kind in use; its layout is the one an existing table is checked against.
 */
public final class StatusTableRegistry {
	private static volatile StatusTableBase current;

	private StatusTableRegistry() {
	}

	public static StatusTableBase getCurrent() {
		return current;
	}

	public static void setCurrent(StatusTableBase table) {
		current = table;
	}
}
