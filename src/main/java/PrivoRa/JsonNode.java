/*
 * A plain holder whose fields the parser and JsonDocument fill directly; names may repeat among
 * children, one per array element.
 */
package PrivoRa;

import java.util.Vector;

/**
 * A node of a parsed JSON tree. Scalars hold their unquoted text (null for null; an object leaves
 * out its null members); objects and arrays hold "" and their members as children. The elements of
 * an array are children named after the array.
 */
public class JsonNode {
	public String name;
	/**
	 * Starts as "", so objects and arrays report empty text; only JSON null makes it null.
	 */
	public String value = "";
	public Vector<JsonNode> children = new Vector<JsonNode>();

	public JsonNode(String name) {
		this.name = name;
	}

	public int getChildCount() {
		return children.size();
	}

	public String getText() {
		return value;
	}
}
