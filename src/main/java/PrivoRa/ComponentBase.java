/*
 * Turns a saved response into field rows. parseResponseHeaders replaces the header map,
 * getResponseData drains responseStream, and processResponseData uses the stored Content-Type to
 * treat the body as multipart, SOAP or binary. Every parsed value goes through a fire method into
 * currentOperation's rows, and is dropped when no operation is set. Headers must therefore be
 * parsed before processResponseData runs, because the Content-Type and boundary are read from that
 * map. Most fire methods are empty hooks for subclasses, and settings live in a case-insensitive
 * map.
 */
package PrivoRa;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Base of the message components: settings, credentials, and the parsing of a saved response (headers, then a
 * SOAP envelope, alone or in a MIME multipart with attachments) into events.
 */
public class ComponentBase {
	/** The operation collecting the parsed fields, if any. */
	protected OperationResult currentOperation;

	/** The body of the response being loaded. */
	protected InputStream responseStream;

	/**
	 * Keys ignore case, so a value set with "Foo=1" is returned for "FOO".
	 */
	private final Map<String, String> settings = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	/**
	 * Starts empty, so a body processed before any headers has an empty Content-Type and is parsed
	 * as SOAP only if its first byte is '<'.
	 */
	private Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private int authScheme;
	private String user;
	private String password;

	protected ComponentBase(String name, Object client, Object cons) {
	}

	/** Sets ("Name=Value") or gets ("Name") a setting. */
	public String config(String text) throws ComponentException {
		// ConfigParam splits at the first '=' only, so "A=b=c" sets A to "b=c".
		return config(new ConfigParam(text));
	}

	/** Settings no subclass handles: a set stores the value and returns "", a get returns it or null. */
	protected String config(ConfigParam param) throws ComponentException {
		// A get of a name never set returns null, not "".
		if (param.isGet()) {
			return settings.get(param.getName());
		}
		settings.put(param.getName(), param.stringValue());
		return "";
	}

	public int getAuthScheme() {
		return authScheme;
	}

	public void setAuthScheme(int authScheme) {
		this.authScheme = authScheme;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	protected OperationResult createOperation(QueryInfo queryInfo, QuerySource from, int outputColsMode, int sessionMode) {
		return new OperationResult(queryInfo, from, outputColsMode, sessionMode);
	}

	/** One line up to LF, without the line end; "" at the end of the stream. */
	protected String readLine(InputStream in) throws IOException {
		// Bytes are decoded as ISO-8859-1, so each byte becomes exactly one char with no
		// multi-byte decoding.
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b = in.read(); b >= 0 && b != '\n'; b = in.read()) {
			line.write(b);
		}
		String s = line.toString(StandardCharsets.ISO_8859_1);
		// Removing a trailing CR makes CRLF and LF lines read alike. An empty line and the end of
		// the stream both give "", and that is what stops readHeaders.
		return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
	}

	/** Keeps the "Name: value" lines of the response headers, firing each as a header. */
	protected void parseResponseHeaders(String text) throws IOException {
		// The ISO-8859-1 round trip turns each char back into the single byte it came from.
		headers = readHeaders(new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1)), true);
	}

	private Map<String, String> readHeaders(InputStream in, boolean fire) throws IOException {
		Map<String, String> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		// Reading ends at the first blank line or at the end of the stream. A line with no colon,
		// or with the colon first, is skipped, and a repeated name keeps its last value.
		for (String line = readLine(in); line.length() > 0; line = readLine(in)) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				String name = line.substring(0, colon).trim();
				String value = line.substring(colon + 1).trim();
				map.put(name, value);
				if (fire) {
					fireHeader(name, value);
				}
			}
		}
		return map;
	}

	/** The rest of the response stream, firing a transfer event per chunk read. */
	protected byte[] getResponseData() throws ComponentException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		try {
			// Reads until -1. Each event gets the running total and a copy of only the n bytes
			// just read, because buf is reused on the next read.
			for (int n = responseStream.read(buf); n >= 0; n = responseStream.read(buf)) {
				data.write(buf, 0, n);
				fireTransfer(0, data.size(), 0, Arrays.copyOf(buf, n));
			}
		} catch (IOException e) {
			throw new ComponentException(e);
		}
		return data.toByteArray();
	}

	/** Drops the fields parsed from the previous response's SOAP header. */
	protected void clearHeaders() {
		if (currentOperation != null) {
			// Rows whose first entry is "Header" come from the SOAP Header section, since
			// parseSoap passes the section name as the doc type.
			currentOperation.getRows().removeIf(r -> "Header".equals(r[0]));
		}
	}

	/** Drops the other fields parsed from the previous response. */
	protected void clearBody() {
		if (currentOperation != null) {
			currentOperation.getRows().removeIf(r -> !"Header".equals(r[0]));
		}
	}

	/**
	 * Parses a response body by its Content-Type: the parts of a multipart (the first XML part as SOAP, each other
	 * as an attachment), an XML body as SOAP, anything else as one binary field.
	 */
	protected void processResponseData(byte[] data) throws ComponentException {
		// If parsing throws, endRequest is never reached, so a start event may have no matching
		// finish.
		beginRequest();
		String type = headers.getOrDefault("Content-Type", "");
		String boundary = null;
		// Finds the boundary among the ';'-separated parameters and strips its quotes, so
		// `multipart/related; boundary="b1"` gives b1.
		for (String p : StringUtils.tokenize(type + ";", true, ';', true, true)) {
			if (p.toLowerCase().startsWith("boundary=")) {
				// 9 is the length of "boundary=".
				boundary = p.substring(9).replace("\"", "");
			}
		}
		try {
			// A multipart type with no boundary falls through to the single-body branch below.
			if (type.toLowerCase().startsWith("multipart/") && boundary != null) {
				String text = new String(data, StandardCharsets.ISO_8859_1);
				String delim = "--" + boundary;
				boolean soap = false;
				// Steps from one delimiter to the next and skips any preamble. It stops at the
				// closing delimiter, which is the delimiter followed by "--".
				for (int at = text.indexOf(delim); at >= 0 && !text.startsWith("--", at + delim.length());) {
					// When no line end follows the delimiter, indexOf gives -1, which becomes 0
					// here; that is the start == 0 test below.
					int start = text.indexOf('\n', at) + 1;
					int next = text.indexOf(delim, start);
					if (start == 0 || next < 0) {
						break;
					}
					// the line end before a delimiter belongs to the delimiter (RFC 2046)
					String part = text.substring(start, next).replaceFirst("\r?\n\\z", "");
					InputStream in = new ByteArrayInputStream(part.getBytes(StandardCharsets.ISO_8859_1));
					// Part headers fire no header events. The stream is left at the first byte of
					// the content, which readAllBytes then takes.
					Map<String, String> h = readHeaders(in, false);
					// Only the first XML part is parsed as SOAP, and "|| soap" keeps the flag set
					// afterwards. For parts XML, XML and PNG, the first is parsed as SOAP and the
					// other two become attachment fields keyed by their Content-Type.
					soap = processPart("attachment", h.get("Content-ID"), h.getOrDefault("Content-Type", ""),
							in.readAllBytes(), !soap) || soap;
					at = next;
				}
			} else {
				processPart("body", null, type, data, true);
			}
		} catch (IOException e) {
			throw new ComponentException(e);
		}
		endRequest();
	}

	/** Parses XML content as SOAP when asked (true), else fires it as a binary field (false). */
	private boolean processPart(String docType, String id, String type, byte[] data, boolean soap) {
		// Content counts as XML if its type contains "xml" or, failing that, if its first byte is
		// '<'.
		if (soap && (type.toLowerCase().contains("xml") || data.length > 0 && data[0] == '<')) {
			parseSoap(data);
			return true;
		}
		fireBinaryField(docType, id, type, data);
		return false;
	}

	/**
	 * Fires each attribute as elem@attr, and each element's text with the Envelope section (Header or Body) and the
	 * path of its ancestors; a SOAP fault reason or an ebMS error description is also fired as an error.
	 */
	private void parseSoap(byte[] data) throws ComponentException {
		// path and texts are parallel stacks with one entry per open element. Text is appended
		// only to the innermost open element, so a parent's text excludes its children's text.
		List<String> path = new ArrayList<>();
		List<StringBuilder> texts = new ArrayList<>();
		String section = null;
		try {
			XMLStreamReader r = XMLInputFactory.newInstance().createXMLStreamReader(new ByteArrayInputStream(data));
			while (r.hasNext()) {
				int event = r.next();
				if (event == XMLStreamConstants.START_ELEMENT) {
					String name = r.getLocalName();
					// A depth of 1 means a child of the root element, so section becomes Header or
					// Body and stays set for all of that element's descendants.
					if (path.size() == 1) {
						section = name;
					}
					for (int i = 0; i < r.getAttributeCount(); i++) {
						// Only local names are used, so prefixes are dropped. Attribute events
						// carry no section or path.
						fireAttribute(name + "@" + r.getAttributeLocalName(i), r.getAttributeValue(i));
					}
					path.add(name);
					texts.add(new StringBuilder());
				} else if ((event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA) && !texts.isEmpty()) {
					texts.get(texts.size() - 1).append(r.getText());
				} else if (event == XMLStreamConstants.END_ELEMENT) {
					String name = path.remove(path.size() - 1);
					// Elements holding only whitespace, such as indented containers, fire nothing.
					String text = texts.remove(texts.size() - 1).toString().trim();
					if (!text.isEmpty()) {
						String parent = path.isEmpty() ? "" : path.get(path.size() - 1);
						// The context is the ancestor path once the element itself has been
						// popped: Envelope/Body/Fault/Reason/Text fires key Text, context
						// Envelope/Body/Fault/Reason, section Body.
						fireTextField(section, String.join("/", path), name, text);
						if (parent.equals("Reason") && name.equals("Text") || parent.equals("Error") && name.equals("Description")) {
							fireError(1, text);
						}
					}
				}
			}
		} catch (XMLStreamException e) {
			// Fields fired before the bad XML stay in the rows, and the error event comes before
			// the exception.
			fireError(2, e.getMessage());
			throw new ComponentException(e);
		}
	}

	protected void beginRequest() {
		fireStart(0);
	}

	protected void endRequest() {
		fireFinish(0);
	}

	private void addRow(String docType, String itemContext, String key, Object value) {
		// Without a current operation the value is discarded.
		if (currentOperation != null) {
			currentOperation.addRow(docType, itemContext, key, value);
		}
	}

	public void fireAttribute(String key, String value) {
		addRow(null, null, key, value);
	}

	public void fireTextField(String docType, String itemContext, String key, String value) {
		addRow(docType, itemContext, key, value);
	}

	public void fireBinaryField(String docType, String itemContext, String key, byte[] value) {
		addRow(docType, itemContext, key, value);
	}

	public void fireError(int status, String error) {
	}

	public void fireStatusChange(int status, String description) {
	}

	public void fireStart(int direction) {
	}

	public void fireLogMessage(int level, String message) {
	}

	public void fireHeader(String field, String value) {
	}

	/** A hook only: no signature is checked here. */
	public void fireVerify(String docType, String itemContext, String key, String algorithm, String certificate,
			boolean valid) {
	}

	public void fireFinish(int direction) {
	}

	public void fireTransfer(int direction, long bytesTransferred, int percentDone, byte[] text) {
	}

	/** A hook only. */
	public void fireFlagArray(String docType, String[] names, String listId, boolean[] values) {
	}
}
