/*
 * Wraps JsonParser output for path lookups. load parses the text, select runs find and keeps the
 * match set, and getText and getCount read that set until the next select.
 */
package PrivoRa;

import java.util.Vector;

/**
 * A JSON text read into a JsonNode tree rooted at "json", found by paths such as
 * /json/items/[1]/price. A name step takes the children of that name of every node matched so
 * far (an array's elements share its name); [i] takes the i-th node matched, 0-based when relative
 * and 1-based otherwise. find() gives the matches as the children of one node whose text is the
 * first match's.
 */
class JsonDocument {
	private Vector<JsonNode> roots = new Vector<JsonNode>();
	private boolean relative = true;
	private JsonNode selected;

	/** Kept for callers; the parser reads JSON strictly either way. */
	void setLenient(boolean lenient) {
	}

	void setRelative(boolean relative) {
		this.relative = relative;
	}

	void load(String json) throws ServiceException {
		roots = new JsonParser().parse("/json", "json", json, true);
	}

	JsonNode find(String path) {
		Vector<JsonNode> found = null;
		for (String step : StringUtils.split(path, "/")) {
			// Empty steps are skipped, so leading and doubled slashes do no harm.
			if (step.isEmpty()) {
				continue;
			}
			Vector<JsonNode> next = new Vector<JsonNode>();
			if (found == null) {
				// The first step must be "json"; any other name leaves nothing matched, so find
				// returns null.
				next = step.equals("json") ? roots : next;
			} else if (step.startsWith("[") && step.endsWith("]")) {
				// With relative set, [1] is the second match; without it, [1] is the first. The
				// index counts all matches so far, not per parent, and must be a number.
				int i = Integer.parseInt(step.substring(1, step.length() - 1)) - (relative ? 0 : 1);
				if (i >= 0 && i < found.size()) {
					next.add(found.get(i));
				}
			} else {
				for (JsonNode n : found) {
					for (JsonNode c : n.children) {
						if (c.name.equals(step)) {
							next.add(c);
						}
					}
				}
			}
			found = next;
		}
		if (found == null || found.isEmpty()) {
			return null;
		}
		JsonNode set = new JsonNode(path);
		set.children = found;
		set.value = found.get(0).getText();
		return set;
	}

	boolean hasPath(String path) {
		return find(path) != null;
	}

	void select(String path) {
		selected = find(path);
	}

	String getText() {
		// null, and getCount 0, before any select or after one that matched nothing.
		return selected == null ? null : selected.getText();
	}

	int getCount() {
		return selected == null ? 0 : selected.getChildCount();
	}
}
