package PrivoRa;

/** Rewriter for UTC_DATE. */
final class UtcDateRewriter implements FunctionRewriter {
	final private static LiteralValue dateFormat;

	static {
		dateFormat = new LiteralValue(ValueType.STRING, "yyyy-MM-dd");
	}

	/**
	 * Shared static nodes are reused in every rewritten expression.
	 */
	final private static ServerFunctionItem sysUtcDateFunction = new ServerFunctionItem("SYSUTCDATETIME", new SelectItemList<QueryNode>());

	@Override
	public QueryNode rewrite(SelectItem item) throws Exception {
		// Rewrites UTC_DATE() to FORMAT(SYSUTCDATETIME(), 'yyyy-MM-dd') and keeps any alias. Any
		// other item is returned unchanged.
		if (!Util.textEquals("UTC_DATE", item.getName())) {
			return item;
		}

		// This cast relies on isRewritable having been checked first.
		ServerFunctionItem sitem = (ServerFunctionItem) item;
		SelectItemList params = new SelectItemList<>();
		params.add(sysUtcDateFunction);
		params.add(dateFormat);

		if (item.hasAlias()) {
			return new ServerFunctionItem("FORMAT", sitem.getAlias(), params);
		} else {
			return new ServerFunctionItem("FORMAT", params);
		}
	}

	@Override
	public boolean isRewritable(SelectItem item) {
		if (!(item instanceof ServerFunctionItem)) {
			return false;
		}

		ServerFunctionItem sitem = (ServerFunctionItem) item;

		// Only the zero-argument form is rewritten.
		return Util.textEquals("UTC_DATE", sitem.getName()) && 0 == sitem.getParameters().size();
	}
}
