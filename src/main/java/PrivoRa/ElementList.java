package PrivoRa;

class ElementList extends TypedList {

	/**
	 * Throws ClassCastException when the item at index is not a BlockBase.
	 */
	public BlockBase getElement(int index) {
		return (BlockBase) items.get(index);
	}

}
