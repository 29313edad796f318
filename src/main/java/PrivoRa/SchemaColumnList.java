/*
 * An ArrayList whose getItem is a plain index accessor over the found tables.
 */
package PrivoRa;

import java.util.ArrayList;

/**
 * The tables Connection.listTables finds.
 */
public class SchemaColumnList extends ArrayList<SchemaColumn> {
	public SchemaColumn getItem(int index) {
		return get(index);
	}
}
