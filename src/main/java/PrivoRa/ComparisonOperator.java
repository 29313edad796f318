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

	/** The operator with its sides swapped: 5 &lt; Id is Id &gt; 5. */
	public ComparisonOperator mirror() {
		switch (this) {
		case BIGGER: return SMALLER;
		case BIGGER_EQUAL: return SMALLER_EQUAL;
		case SMALLER: return BIGGER;
		case SMALLER_EQUAL: return BIGGER_EQUAL;
		default: return this;
		}
	}
}
