package PrivoRa;

class ElementList extends TypedList {

	/**
	 * Throws ClassCastException when the item at index is not a PacketElement.
	 */
	public PacketElement getElement(int index) {
		return (PacketElement) items.get(index);
	}

}
