/*
 * Declares the output calls a report writer offers: text, comments, attributes with optional
 * namespace and escaping, entities, CData, tags, processing instructions, lists and property-value
 * pairs. Every method returns void, so how each item is rendered depends on the implementation.
 */
package PrivoRa;

public interface ReportWriter {
	public void writeText(String text);

	public void writeComment(String comment);

	public void writeAttribute(String name, String value, String ns,
			boolean escape);

	public void writeEntity(String entity);

	public void writeIndexedValue(int index, String value);

	public void writeList(String escape, String[] elements);

	public void writeCData(String value);

	public void writeTag(String name);

	public void writeProcessingInstruction(String pi);

	public void writePair(String property, String value);

	public void writeNamedAttribute(String property, String value,
			String attributeName, boolean escape);

	public void writeLabeledValue(String property, String value);
}
