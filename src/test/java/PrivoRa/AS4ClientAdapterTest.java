/*
 * Drives AS4ClientAdapter through saved response files and checks the listener callbacks it makes.
 * Recorder turns each callback into a line of text, so a test compares the whole event sequence at
 * once. load writes the response to a temporary file, feeds its path through the ResponseFile
 * config setting, and returns what config returns.
 */
package PrivoRa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AS4ClientAdapterTest {
	@TempDir
	Path dir;

	/** Records the events it is handed, one line each. */
	static class Recorder implements ResponseListener {
		final List<String> events = new ArrayList<>();

		public void onAttribute(String key, String value) {
			events.add("attr " + key + "=" + value);
		}

		public void onBinaryField(String docType, String itemContext, String key, byte[] value) {
			events.add("bin " + docType + " " + itemContext + " " + key + " " + new String(value, StandardCharsets.ISO_8859_1));
		}

		public void onTextField(String docType, String itemContext, String key, String value) {
			events.add("text " + docType + " " + itemContext + " " + key + "=" + value);
		}

		public void onError(int status, String error) {
			events.add("error " + status + " " + error);
		}

		/**
		 * Flag arrays leave no line, so they never show in events.
		 */
		public void onFlagArray(String docType, String[] changeCode, String sListId, boolean[] values) {
		}

		public void onHeader(String field, String value) {
			events.add("header " + field + ": " + value);
		}

		public void onStart(int direction) {
			events.add("start");
		}

		public void onFinish(int direction) {
			events.add("finish");
		}
	}

	private Recorder rec = new Recorder();
	private AS4ClientAdapter adapter = new AS4ClientAdapter(rec, null);

	private String load(String content) throws Exception {
		Path file = dir.resolve("response.txt");
		// ISO-8859-1 writes every char as one byte, so the file holds exactly the test's text.
		Files.writeString(file, content, StandardCharsets.ISO_8859_1);
		return adapter.config(new ConfigParam("ResponseFile=" + file));
	}

	@Test
	void loadsMultipartReceipt() throws Exception {
		// An operation is created first; the row count below is read from it after loading.
		adapter.createOperation(new QueryInfo("Response"), new QuerySource("AS4Client"), 0, 0);
		String type = "Content-Type: multipart/related; boundary=\"MB\"; type=\"application/soap+xml\"";
		// The response is a multipart message: a SOAP part carrying a receipt signal, then a
		// text/plain attachment with a Content-ID.
		assertEquals("", load(type + "\r\n\r\n--MB\r\nContent-Type: application/soap+xml\r\n\r\n"
				+ "<S:Envelope xmlns:S=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:eb=\"urn:eb\"><S:Header>"
				+ "<eb:Messaging S:mustUnderstand=\"true\"><eb:SignalMessage><eb:MessageInfo>"
				+ "<eb:MessageId>r1@example.org</eb:MessageId></eb:MessageInfo><eb:Receipt/></eb:SignalMessage>"
				+ "</eb:Messaging></S:Header><S:Body/></S:Envelope>\r\n--MB\r\nContent-Type: text/plain\r\n"
				+ "Content-ID: <part1@example.org>\r\n\r\nhello\r\n--MB--\r\n"));
		// substring(14) drops the 14 characters of "Content-Type: ", leaving the header value; the
		// attachment is reported as binary keyed by its Content-ID and content type, and start and
		// finish bracket the parsed content.
		assertEquals(List.of("header Content-Type: " + type.substring(14), "start", "attr Messaging@mustUnderstand=true",
				"text Header Envelope/Header/Messaging/SignalMessage/MessageInfo MessageId=r1@example.org",
				"bin attachment <part1@example.org> text/plain hello", "finish"), rec.events);
		assertEquals(3, adapter.currentOperation.getRows().size());
		// ResponseHeaders returns the raw header block ending in CRLF, and MessageHeaders reads
		// back what was set.
		assertEquals(type + "\r\n", adapter.config(new ConfigParam("ResponseHeaders")));
		adapter.config(new ConfigParam("MessageHeaders=X-Trace: 1"));
		assertEquals("X-Trace: 1", adapter.config(new ConfigParam("MessageHeaders")));
	}

	@Test
	void reportsFaultsAndFailures() throws Exception {
		// A missing file surfaces as a ComponentException whose message is the path plus the
		// system's reason text.
		ComponentException e = assertThrows(ComponentException.class,
				() -> adapter.config(new ConfigParam("ResponseFile=" + dir.resolve("missing"))));
		assertEquals(dir.resolve("missing") + " (No such file or directory)", e.getMessage());

		// A SOAP Fault's Reason Text is reported through onError with status 1, second from the
		// end of events.
		load("Content-Type: application/soap+xml\r\n\r\n<Envelope><Body><Fault><Reason><Text>Denied</Text>"
				+ "</Reason></Fault></Body></Envelope>");
		assertEquals("error 1 Denied", rec.events.get(rec.events.size() - 2));

		// ResponseHeaders is cleared before the next load; the unclosed XML then makes load throw,
		// with an onError call of status 2 as the last event.
		adapter.config(new ConfigParam("ResponseHeaders="));
		assertThrows(ComponentException.class, () -> load("Content-Type: text/xml\r\n\r\n<Envelope><Body>"));
		// substring(0, 7) keeps exactly "error 2", ignoring the parser's message.
		assertEquals("error 2", rec.events.get(rec.events.size() - 1).substring(0, 7));
	}
}
