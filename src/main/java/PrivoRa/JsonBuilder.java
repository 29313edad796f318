/*
 * Keeps leaf values in nested maps that hold insertion order, and writes them out as compact JSON
 * text.
 */
package PrivoRa;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds a JSON object from values set at paths under "/json"; the missing objects on a path are
 * created. toString gives "" when nothing was set, else the object followed by one newline.
 */
public class JsonBuilder {
	private final Map<String, Object> root = new LinkedHashMap<String, Object>();

	@SuppressWarnings("unchecked")
	public void set(String path, String jsonLiteral) {
		// Steps are names split on "/". E.g. set("/json/a/b", "1") then set("/json/c", "\"x\"")
		// gives {"a":{"b":1},"c":"x"}.
		String[] names = StringUtils.split(path.startsWith("/json/") ? path.substring(6) : path, "/");
		Map<String, Object> node = root;
		for (int i = 0; i < names.length - 1; i++) {
			Object child = node.get(names[i]);
			// A step that held a literal is replaced by an object, dropping that literal. Setting
			// the same path again overwrites the value but keeps its first position.
			if (!(child instanceof Map)) {
				child = new LinkedHashMap<String, Object>();
				node.put(names[i], child);
			}
			node = (Map<String, Object>) child;
		}
		// The literal is written as given, so strings must arrive quoted and escaped.
		node.put(names[names.length - 1], jsonLiteral);
	}

	@Override
	public String toString() {
		return root.isEmpty() ? "" : write(root) + "\n";
	}

	@SuppressWarnings("unchecked")
	private static String write(Map<String, Object> node) {
		StringBuilder sb = new StringBuilder("{");
		for (Map.Entry<String, Object> e : node.entrySet()) {
			// "{" alone has length 1, so a comma goes before every entry but the first.
			if (sb.length() > 1) {
				sb.append(",");
			}
			Object v = e.getValue();
			sb.append(StringUtils.quoteJson(e.getKey())).append(":")
					.append(v instanceof Map ? write((Map<String, Object>) v) : v);
		}
		return sb.append("}").toString();
	}
}
