/*
 * Sends HTTP requests through one shared java.net.http client and turns JSON bodies into JsonNode
 * trees. executeOperation uses this to run one raw request and commit its scalar members. Other
 * steps call send and parse directly, and restName and restType map a table name to its REST
 * resource and body type.
 */
package PrivoRa;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Vector;

/**
 * Sends the request the params describe (url, requesttype, postdata) and commits one row: the raw
 * "response" and the top-level values of the JSON object. Every HTTP call of
 * the steps goes through send.
 */
public class RestRequestStep extends EloquaExportQuery implements Operation {
	/**
	 * One client serves every call and thread, so connections can be reused between requests.
	 */
	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	public void executeOperation(ExportSession s) throws ServiceException {
		beginExport(s);
		// requesttype is upper-cased, so "get" and "GET" send the same method.
		String body = send(elementParams, elementParams.get("requesttype").toUpperCase(), elementParams.get("url"),
				elementParams.get("postdata"));
		s.setColumnValue("response", body);
		Vector<JsonNode> nodes = parse("/json", body);
		if (nodes.size() == 1) {
			for (JsonNode c : nodes.get(0).children) {
				// Only leaf members become columns; nested objects and arrays stay in the raw
				// response alone.
				if (c.children.isEmpty()) {
					s.setColumnValue(c.name, c.value);
				}
			}
		}
		s.commit();
	}

	/**
	 * Sends one request with the params' authorization. A status of 400 or more throws the
	 * service's message; a bulk call that fails with 5xx is tried up to three times more.
	 */
	static String send(RequestParams p, String method, String url, String body) throws ServiceException {
		HttpRequest.Builder rb = HttpRequest.newBuilder(URI.create(url)).header("Accept", "application/json")
				.header("Content-Type", "application/json")
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		// Without an authorization param, no Authorization header is sent.
		if (!StringUtils.isEmpty(p.get("authorization"))) {
			rb.header("Authorization", p.get("authorization"));
		}
		// Only bulk URLs are retried; every other call gets a single attempt.
		boolean bulk = url.contains("/api/bulk/");
		for (int tries = 0;; tries++) {
			HttpResponse<String> r;
			try {
				r = CLIENT.send(rb.build(), HttpResponse.BodyHandlers.ofString());
			} catch (IOException e) {
				throw ServiceErrors.create("HTTP", "{0} {1}: {2}", method, url, ExceptionUtils.getMessage(e));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw ServiceErrors.create("HTTP", "{0} {1}: {2}", method, url, "interrupted");
			}
			// Tries 0 to 2 retry on 5xx, so there are at most four sends, and the fourth 5xx falls
			// through to the error below.
			if (bulk && r.statusCode() >= 500 && tries < 3) {
				logRetry(p.get("logger"), tries + 1);
				continue;
			}
			if (r.statusCode() >= 400) {
				// The status leads the message, so a 404 yields text starting "404 ", which
				// RestQueryStep tests for.
				throw ServiceErrors.create("HTTP", "{0} {1}: {2}", r.statusCode(), url, errorMessage(r.body()));
			}
			// A null body is returned as "", never as null.
			return r.body() == null ? "" : r.body();
		}
	}

	/** The first "message" or requirement type of an error body, or else the body. */
	private static String errorMessage(String body) {
		// A body that isn't JSON makes parse throw; the exception is caught and the whole text
		// becomes the message.
		try {
			for (JsonNode n : parse("/json", body)) {
				String m = find(n);
				if (m != null) {
					return m;
				}
			}
		} catch (ServiceException e) {
			// not JSON: the text itself
		}
		return body;
	}

	private static String find(JsonNode n) {
		for (JsonNode c : n.children) {
			// Depth-first search: the first message member anywhere wins, and a type counts only
			// directly under a requirement object.
			if (c.name.equals("message") || (n.name.equals("requirement") && c.name.equals("type"))) {
				return c.value;
			}
			String m = find(c);
			if (m != null) {
				return m;
			}
		}
		return null;
	}

	/** The nodes at path in a JSON body; none for an empty body. */
	static Vector<JsonNode> parse(String path, String body) throws ServiceException {
		// An empty or blank body gives no nodes instead of a parse error.
		return StringUtils.isEmpty(body) || body.isBlank() ? new Vector<JsonNode>() : new JsonParser().parse(path, "json", body, true);
	}

	/** The REST table name buildEndpointUrl takes for table e and method m. */
	static String restName(String e, String m, String prefix) {
		String l = e.toLowerCase();
		// Form tables map to FormData for every method, while custom-object and event tables are
		// remapped only for get.
		if (l.startsWith("form_")) {
			return "FormData";
		}
		// The prefix is compared without case, so prefix "CO_" matches "co_orders".
		if (m.equals("get") && l.startsWith(prefix.toLowerCase())) {
			return "CustomObject";
		}
		return m.equals("get") && l.startsWith("event_") ? "EventData" : e;
	}

	/** The "type" of a REST body for table e. */
	static String restType(String e, String prefix) {
		String l = e.toLowerCase();
		// Unlike restName, this holds for any method, and the prefix is checked before event_ and
		// form_.
		if (l.startsWith(prefix.toLowerCase())) {
			return "CustomObjectData";
		}
		if (l.startsWith("event_")) {
			return "EventRegistrationData";
		}
		return l.startsWith("form_") ? "FormData" : e;
	}
}
