/*
 * Rewrites a parameterless UTC_DATE server function into FORMAT(SYSUTCDATETIME(), 'yyyy-MM-dd'),
 * keeping any alias; matchesExpression must accept an item before rewriteExpression casts it.
 */
package PrivoRa;

/** Rewriter for UTC_DATE. */
final class UtcDateRewriter implements ExpressionRewriter {
	/**
	 * One static literal instance is added to every rewritten parameter list.
	 */
	final private static Literal dateFormat;

	static {
		dateFormat = new Literal(LiteralType.STRING, "yyyy-MM-dd");
	}

	final private static ServerFunctionItem sysUtcDateFunction = new ServerFunctionItem("SYSUTCDATETIME", new SelectItemList<ExpressionNode>());

	@Override
	public ExpressionNode rewriteExpression(SelectItem item) throws Exception {
		if (!StringUtils.areEqual("UTC_DATE", item.getName())) {
			return item;
		}

		// This cast relies on matchesExpression having been checked first.
		ServerFunctionItem sitem = (ServerFunctionItem) item;
		SelectItemList params = new SelectItemList<>();
		params.add(sysUtcDateFunction);
		params.add(dateFormat);

		// The alias of the UTC_DATE item carries over to the new FORMAT node.
		if (item.hasAlias()) {
			return new ServerFunctionItem("FORMAT", sitem.getAlias(), params);
		} else {
			return new ServerFunctionItem("FORMAT", params);
		}
	}

	@Override
	public boolean matchesExpression(SelectItem item) {
		if (!(item instanceof ServerFunctionItem)) {
			return false;
		}

		ServerFunctionItem sitem = (ServerFunctionItem) item;

		// A call with any argument, such as UTC_DATE(1), is not matched.
		return StringUtils.areEqual("UTC_DATE", sitem.getName()) && 0 == sitem.getParameters().size();
	}
}
