/*
 * Lists the comparison operators a PredicateNode can hold. Each one is paired with the SQL text it
 * is written as, which getText returns.
 */
package PrivoRa;

/** The operators of a PredicateNode, with their canonical upper-case text. */
public enum ComparisonOperator {
	EQUAL("="), NOT_EQUAL("!="), BIGGER(">"), BIGGER_EQUAL(">="), SMALLER("<"), SMALLER_EQUAL("<="),
	LIKE("LIKE"), NOT_LIKE("NOT LIKE"), IN("IN"), NOT_IN("NOT IN"), IS("IS"), IS_NOT("IS NOT");

	private final String text;

	ComparisonOperator(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
