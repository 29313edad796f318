package PrivoRa;

/**
 * A function call, in a select list or inside an expression. The name is kept in upper case.
 */
public class ServerFunctionItem extends SelectItem {
	private final SelectItemList<ExpressionNode> parameters;

	public ServerFunctionItem(String name, SelectItemList<ExpressionNode> params) {
		this(name, null, params);
	}

	public ServerFunctionItem(String name, String alias, SelectItemList<ExpressionNode> params) {
		super(name.toUpperCase(), alias);
		this.parameters = params;
	}

	public SelectItemList<ExpressionNode> getParameters() {
		return parameters;
	}

	/** The first parameter that is a column ("*" for COUNT(*)), else "". */
	public String getColumnName() {
		for (ExpressionNode p : parameters) {
			if (p instanceof SelectItem && ((SelectItem) p).isColumn()) {
				return ((SelectItem) p).getName();
			}
		}
		return "";
	}

	/** COUNT and SUM, the aggregates the engine knows. */
	public boolean isAggregate() {
		return "COUNT".equals(name) || "SUM".equals(name);
	}

	@Override
	public String toSql() {
		StringBuilder sb = new StringBuilder(name).append('(');
		for (int i = 0; i < parameters.size(); i++) {
			sb.append(i > 0 ? ", " : "").append(parameters.get(i).toSql());
		}
		return sb.append(')').toString();
	}
}
