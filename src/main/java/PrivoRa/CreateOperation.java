/*
 * Sends uploadData to the OptionListElement endpoint with the configured method. It parses the
 * JSON reply and emits each returned object into the session, then commits once.
 */
package PrivoRa;

/**
 * Posts the option list OptionListOperation built ("uploadData") and commits the values of the
 * list the service returns; without uploadData it sends nothing.
 */
public class CreateOperation extends EloquaExportQuery implements Operation {
	private final String method;

	public CreateOperation() {
		this("post");
	}

	/** The step that sends the list with method instead. */
	CreateOperation(String method) {
		this.method = method;
	}

	public void executeOperation(ExportSession s) throws ServiceException {
		beginExport(s);
		String data = elementParams.get("uploadData");
		if (StringUtils.isEmpty(data)) {
			// Missing or empty uploadData returns before any request, so nothing is committed.
			return;
		}
		String url = buildEndpointUrl("OptionListElement", method);
		// Every object in the parsed reply is emitted before the single commit below.
		for (JsonNode o : RestRequestStep.parse("/json", RestRequestStep.send(elementParams, method.toUpperCase(), url, data))) {
			JsonResultReader.emitObject(s, o);
		}
		s.commit();
	}
}
