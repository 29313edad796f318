package PrivoRa;

/** JSON paths in the /json/... form that JsonDocument reads. */
final class JsonPaths {
	private JsonPaths() {
	}

	/** "$.items[x].price" gives "/json/items/[x]/price". */
	static String normalize(String path) {
		String p = path == null ? "" : path;
		p = p.startsWith("$") ? p.substring(1) : p;
		p = p.startsWith(".") ? p.substring(1) : p;
		// E.g. "[0].id" becomes /json/[0]/id, and null gives /json/.
		return "/json/" + p.replace('.', '/').replace("[", "/[").replace("//[", "/[").replaceFirst("^/", "");
	}
}
