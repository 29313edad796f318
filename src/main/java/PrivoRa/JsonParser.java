/*
 * A recursive-descent reader. parse resets the shared text and position, readValue walks one value
 * and adds finished nodes to the list it is given, and the helpers skip spaces, read strings and
 * match single characters. Once the whole text is read, parse follows the path name by name
 * through the children. The position lives in fields, so one instance serves one parse at a time.
 */
package PrivoRa;

import java.util.Vector;

/**
 * Parses JSON text into a JsonNode tree whose root is named rootName, and returns the nodes found
 * at a path such as "/json/elements".
 */
public class JsonParser {
	private String text;
	private int pos;

	public Vector<JsonNode> parse(String path, String rootName, String json, boolean deep) throws ServiceException {
		text = json;
		pos = 0;
		JsonNode root = new JsonNode(rootName);
		Vector<JsonNode> roots = new Vector<JsonNode>();
		readValue(root, roots);
		skipSpace();
		// Anything but whitespace after the value fails, e.g. "{} x".
		if (pos < text.length()) {
			throw error();
		}
		Vector<JsonNode> found = roots;
		String[] names = StringUtils.split(path.startsWith("/") ? path.substring(1) : path, "/");
		// The path must start at rootName; "/json/elements" takes every child named elements of
		// all root nodes, and a top-level array gives one root per element.
		if (names.length == 0 || !names[0].equals(rootName)) {
			return new Vector<JsonNode>();
		}
		for (int i = 1; i < names.length; i++) {
			Vector<JsonNode> next = new Vector<JsonNode>();
			for (JsonNode n : found) {
				for (JsonNode c : n.children) {
					if (c.name.equals(names[i])) {
						next.add(c);
					}
				}
			}
			found = next;
		}
		return found;
	}

	/** Reads one value into node; the elements of an array are added to siblings under the node's name. */
	private void readValue(JsonNode node, Vector<JsonNode> siblings) throws ServiceException {
		skipSpace();
		char c = peek();
		if (c == '{') {
			pos++;
			skipSpace();
			if (peek() == '}') {
				pos++;
			} else {
				do {
					skipSpace();
					String name = readString();
					skipSpace();
					expect(':');
					JsonNode child = new JsonNode(name);
					// The recursive call adds the member to node.children. An array member adds
					// one child per element instead, and an empty array adds none.
					readValue(child, node.children);
					// Only a member that is itself null is removed; null elements inside an array
					// stay, with a null value.
					if (child.value == null) {
						node.children.remove(child);
					}
					skipSpace();
				} while (next(','));
				expect('}');
			}
			siblings.add(node);
		} else if (c == '[') {
			pos++;
			skipSpace();
			if (peek() == ']') {
				pos++;
				return;
			}
			do {
				readValue(new JsonNode(node.name), siblings);
				skipSpace();
			} while (next(','));
			expect(']');
		} else if (c == '"') {
			node.value = readString();
			siblings.add(node);
		} else {
			int start = pos;
			// Bare values end at a comma, a closing bracket or whitespace and are kept as written,
			// so 1.50 stays "1.50"; only null gets a null value.
			while (pos < text.length() && ",}] \t\r\n".indexOf(text.charAt(pos)) < 0) {
				pos++;
			}
			String word = text.substring(start, pos);
			if (word.isEmpty()) {
				throw error();
			}
			node.value = word.equals("null") ? null : word;
			siblings.add(node);
		}
	}

	private String readString() throws ServiceException {
		expect('"');
		StringBuilder sb = new StringBuilder();
		while (true) {
			if (pos >= text.length()) {
				throw error();
			}
			char c = text.charAt(pos++);
			if (c == '"') {
				return sb.toString();
			}
			if (c == '\\') {
				char e = text.charAt(pos++);
				switch (e) {
				case 'b':
					sb.append('\b');
					break;
				case 'f':
					sb.append('\f');
					break;
				case 'n':
					sb.append('\n');
					break;
				case 'r':
					sb.append('\r');
					break;
				case 't':
					sb.append('\t');
					break;
				case 'u':
					sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
					pos += 4;
					break;
				default:
					sb.append(e);
				}
			} else {
				sb.append(c);
			}
		}
	}

	private void skipSpace() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
			pos++;
		}
	}

	private char peek() throws ServiceException {
		if (pos >= text.length()) {
			throw error();
		}
		return text.charAt(pos);
	}

	private boolean next(char c) throws ServiceException {
		if (peek() == c) {
			pos++;
			return true;
		}
		return false;
	}

	private void expect(char c) throws ServiceException {
		if (!next(c)) {
			throw error();
		}
	}

	private ServiceException error() {
		return ServiceErrors.create("Json", "Invalid JSON at position {0}.", pos);
	}
}
