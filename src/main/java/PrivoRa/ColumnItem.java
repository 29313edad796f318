package PrivoRa;

class ColumnItem extends ChildItem {
	ColumnItem(String id, String name) {
		super(id, name);
	}
}
