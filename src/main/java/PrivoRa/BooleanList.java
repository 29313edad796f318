package PrivoRa;

/**
 * This class is used when the packet element holds a list of boolean elements.
 */
class BooleanList extends TypedList {

	/**
	 * Unboxing throws NullPointerException for a null item and ClassCastException when the item is
	 * not a Boolean.
	 */
	public boolean getBoolean(int index) {
		return (Boolean) items.get(index);
	}

}
