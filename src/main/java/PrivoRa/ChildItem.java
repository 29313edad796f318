/*
 * An item that holds a fixed id and name given at construction.
 */
package PrivoRa;

class ChildItem extends ItemBase {
	private final String id;
	private final String name;

	ChildItem(String id, String name) {
		this.id = id;
		this.name = name;
	}

	@Override
	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
