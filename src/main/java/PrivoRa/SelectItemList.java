/*
 * A typed ArrayList with no behaviour of its own.
 */
package PrivoRa;

import java.util.ArrayList;

/** A list of select items, assignments or function parameters. */
public class SelectItemList<T> extends ArrayList<T> {
	/**
	 * A fixed serial version for this serializable list.
	 */
	private static final long serialVersionUID = 1L;
}
