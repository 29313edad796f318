/*
 * Holds one component name, which is read through the package-visible field.
 */
package PrivoRa;

/**
 * Names the component an operation's rows come from.
 */
public class QuerySource {
	final String name;

	public QuerySource(String name) {
		this.name = name;
	}
}
