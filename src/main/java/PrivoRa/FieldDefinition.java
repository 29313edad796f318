/*
 * Holds one field's metadata. The code serves as both its identifier and its string form, while
 * children, columns and filter are set after construction and stay null until then.
 */
package PrivoRa;

import java.util.List;

class FieldDefinition extends ItemBase {

	private String name;
	private String label;
	private String code;
	private String description;
	private List<ChildItem> children;
	private List<ColumnItem> columns;
	private String filter;

	/**
	 * Parameters run name, code, label, description, which differs from the field order, so
	 * callers must pass code second.
	 */
	public FieldDefinition(String name, String code, String label,
			String description) {
		this.name = name;
		this.label = label;
		this.code = code;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public String getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}

	public List<ChildItem> getChildren() {
		return children;
	}

	public void setChildren(List<ChildItem> children) {
		this.children = children;
	}

	public List<ColumnItem> getColumns() {
		return columns;
	}

	public void setColumns(List<ColumnItem> columns) {
		this.columns = columns;
	}

	/**
	 * Same value as getCode and toString.
	 */
	@Override
	public String getId() {
		return code;
	}

	@Override
	public String toString() {
		return code;
	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

}
