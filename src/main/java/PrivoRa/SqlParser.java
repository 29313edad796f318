package PrivoRa;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Hand-written recursive-descent parser of the SQL the driver runs: SELECT, INSERT (VALUES or
 * SELECT), UPDATE (SET or SELECT), DELETE and EXEC, with ? and @name parameters.
 */
final class SqlParser {
	private static final Set<String> KEYWORDS = new HashSet<String>(Arrays.asList("SELECT", "FROM", "WHERE", "AND",
			"OR", "NOT", "IN", "IS", "NULL", "LIKE", "ORDER", "BY", "ASC", "DESC", "LIMIT", "OFFSET", "AS", "INSERT",
			"INTO", "VALUES", "UPDATE", "SET", "DELETE", "EXEC", "EXECUTE", "JOIN", "INNER", "LEFT", "RIGHT", "OUTER",
			"CROSS", "ON", "TRUE", "FALSE"));

	private enum Kind { IDENT, QUOTED, STRING, NUMBER, PARAM, OP, EOF }

	private static final class Token {
		final Kind kind;
		final String text;
		final int pos;

		Token(Kind kind, String text, int pos) {
			this.kind = kind;
			this.text = text;
			this.pos = pos;
		}
	}

	private final String sql;
	private final List<Token> tokens = new ArrayList<Token>();
	private final List<QueryParameter> parameters = new ArrayList<QueryParameter>();
	private int at;

	SqlParser(String sql) {
		this.sql = sql;
	}

	static boolean isKeyword(String word) {
		return KEYWORDS.contains(word.toUpperCase());
	}

	QueryStatement parseStatement() throws ServiceException {
		lex();
		SelectQuery q;
		if (peekKeyword("SELECT")) {
			q = select();
		} else if (acceptKeyword("INSERT")) {
			q = insert();
		} else if (acceptKeyword("UPDATE")) {
			q = update();
		} else if (acceptKeyword("DELETE")) {
			expectKeyword("FROM");
			q = new DeleteStatement();
			q.from = new TableExpression(tableRef(false));
			where(q);
		} else if (acceptKeyword("EXEC") || acceptKeyword("EXECUTE")) {
			q = exec();
		} else {
			throw error("SELECT, INSERT, UPDATE, DELETE or EXEC expected");
		}
		acceptOp(";");
		if (peek(0).kind != Kind.EOF) {
			throw error("end of statement expected");
		}
		return new QueryStatement(q, parameters);
	}

	private PlainSelectQuery select() throws ServiceException {
		expectKeyword("SELECT");
		PlainSelectQuery q = new PlainSelectQuery();
		do {
			q.items.add(selectItem(q.items.size() + 1));
		} while (acceptOp(","));
		if (acceptKeyword("FROM")) {
			q.from = tableExpression();
		}
		where(q);
		if (acceptKeyword("ORDER")) {
			expectKeyword("BY");
			do {
				ExpressionNode e = expr();
				boolean desc = acceptKeyword("DESC");
				if (!desc) {
					acceptKeyword("ASC");
				}
				q.orderBy.add(new SelectQuery.OrderItem(e, desc));
			} while (acceptOp(","));
		}
		if (acceptKeyword("LIMIT")) {
			q.limit = integer();
			q.offset = acceptKeyword("OFFSET") ? integer() : null;
		} else if (acceptKeyword("OFFSET")) {
			q.offset = integer();
			q.limit = acceptKeyword("LIMIT") ? integer() : null;
		}
		return q;
	}

	private SelectItem selectItem(int position) throws ServiceException {
		if (acceptOp("*")) {
			return new SelectItem("*");
		}
		if (isName(peek(0)) && isOp(peek(1), ".") && isOp(peek(2), "*")) {
			SelectItem star = new SelectItem("*");
			star.qualifier = next().text;
			at += 2;
			return star;
		}
		ExpressionNode e = expr();
		String alias = null;
		if (acceptKeyword("AS") || isName(peek(0))) {
			alias = name();
		}
		if (e instanceof SelectItem && !(e instanceof SubqueryNode) && ((SelectItem) e).expression == null) {
			((SelectItem) e).alias = alias;
			return (SelectItem) e;
		}
		SelectItem item = new SelectItem(alias != null ? alias : "Column" + position, e);
		item.alias = alias;
		return item;
	}

	private TableExpression tableExpression() throws ServiceException {
		TableExpression t = new TableExpression(tableRef(true));
		while (true) {
			String kind = null;
			for (String k : new String[] { "INNER", "LEFT", "RIGHT", "CROSS" }) {
				if (acceptKeyword(k)) {
					kind = k + (!k.equals("INNER") && !k.equals("CROSS") && acceptKeyword("OUTER") ? " OUTER" : "");
					break;
				}
			}
			if (kind == null && !peekKeyword("JOIN")) {
				return t;
			}
			expectKeyword("JOIN");
			t.joinKinds.add(kind == null ? "JOIN" : kind + " JOIN");
			t.joins.add(tableRef(true));
			t.joinConditions.add(acceptKeyword("ON") ? expr() : null);
		}
	}

	private TableRef tableRef(boolean withAlias) throws ServiceException {
		List<String> parts = qualifiedName();
		String alias = null;
		if (withAlias && (acceptKeyword("AS") || isName(peek(0)))) {
			alias = name();
		}
		return new TableRef(parts.toArray(new String[0]), alias);
	}

	private void where(SelectQuery q) throws ServiceException {
		if (acceptKeyword("WHERE")) {
			q.from.setCondition(expr());
		}
	}

	private InsertStatement insert() throws ServiceException {
		expectKeyword("INTO");
		InsertStatement q = new InsertStatement();
		q.from = new TableExpression(tableRef(false));
		List<String> cols = columnList();
		if (peekKeyword("SELECT")) {
			q.select = select();
			targets(q, cols);
			return q;
		}
		expectKeyword("VALUES");
		if (cols.isEmpty()) {
			throw error("A column list is required");
		}
		expectOp("(");
		for (String col : cols) {
			if (q.items.size() > 0) {
				expectOp(",");
			}
			q.items.add(new SelectItem(col, bindName(expr(), col)));
		}
		expectOp(")");
		return q;
	}

	private UpdateStatement update() throws ServiceException {
		UpdateStatement q = new UpdateStatement();
		q.from = new TableExpression(tableRef(false));
		if (!acceptKeyword("SET")) {
			List<String> cols = columnList();
			q.select = select();
			targets(q, cols);
			return q;
		}
		do {
			String col = name();
			expectOp("=");
			q.items.add(new SelectItem(col, bindName(expr(), col)));
		} while (acceptOp(","));
		where(q);
		return q;
	}

	private ExecStatement exec() throws ServiceException {
		ExecStatement q = new ExecStatement(tableRef(false));
		if (peek(0).kind == Kind.EOF || isOp(peek(0), ";")) {
			return q;
		}
		do {
			String arg = peek(0).kind == Kind.PARAM && peek(0).text.startsWith("@") ? next().text.substring(1) : name();
			expectOp("=");
			q.items.add(new SelectItem(arg, bindName(expr(), arg)));
		} while (acceptOp(","));
		return q;
	}

	/** An optional parenthesised list of column names. */
	private List<String> columnList() throws ServiceException {
		List<String> cols = new ArrayList<String>();
		if (acceptOp("(")) {
			do {
				cols.add(name());
			} while (acceptOp(","));
			expectOp(")");
		}
		return cols;
	}

	/** The target columns of INSERT/UPDATE ... SELECT: the list given, else the source's item names. */
	private void targets(SelectQuery q, List<String> cols) {
		if (cols.isEmpty()) {
			SelectQuery source = q instanceof InsertStatement ? ((InsertStatement) q).select : ((UpdateStatement) q).select;
			for (SelectItem it : source.getSelectItems()) {
				cols.add(it.getName());
			}
		}
		for (String col : cols) {
			q.items.add(new SelectItem(col));
		}
	}

	private ExpressionNode expr() throws ServiceException {
		ExpressionNode e = and();
		while (acceptKeyword("OR")) {
			e = new LogicalNode(LogicalOperator.Or, e, and());
		}
		return e;
	}

	private ExpressionNode and() throws ServiceException {
		ExpressionNode e = not();
		while (acceptKeyword("AND")) {
			e = new LogicalNode(LogicalOperator.And, e, not());
		}
		return e;
	}

	private ExpressionNode not() throws ServiceException {
		return acceptKeyword("NOT") ? new NotNode(not()) : predicate();
	}

	private ExpressionNode predicate() throws ServiceException {
		ExpressionNode left = primary();
		Token t = peek(0);
		String column = left instanceof SelectItem && ((SelectItem) left).isColumn() ? ((SelectItem) left).getName() : null;
		if (t.kind == Kind.OP) {
			for (ComparisonOperator op : ComparisonOperator.values()) {
				if (op.ordinal() <= ComparisonOperator.SMALLER_EQUAL.ordinal() && (op.getText().equals(t.text) || op == ComparisonOperator.NOT_EQUAL && t.text.equals("<>"))) {
					at++;
					return new PredicateNode(left, op, bindName(primary(), column));
				}
			}
			return left;
		}
		boolean not = acceptKeyword("NOT");
		if (acceptKeyword("LIKE")) {
			return new PredicateNode(left, not ? ComparisonOperator.NOT_LIKE : ComparisonOperator.LIKE, bindName(primary(), column));
		}
		if (acceptKeyword("IN")) {
			expectOp("(");
			List<ExpressionNode> list = new ArrayList<ExpressionNode>();
			do {
				list.add(bindName(expr(), column));
			} while (acceptOp(","));
			expectOp(")");
			return new PredicateNode(left, not ? ComparisonOperator.NOT_IN : ComparisonOperator.IN, new ListNode(list.toArray(new ExpressionNode[0])));
		}
		if (not) {
			throw error("LIKE or IN expected");
		}
		if (acceptKeyword("IS")) {
			ComparisonOperator op = acceptKeyword("NOT") ? ComparisonOperator.IS_NOT : ComparisonOperator.IS;
			expectKeyword("NULL");
			return new PredicateNode(left, op, Literal.NULL);
		}
		return left;
	}

	private ExpressionNode primary() throws ServiceException {
		Token t = peek(0);
		if (t.kind == Kind.STRING) {
			return new Literal(LiteralType.STRING, next().text);
		}
		if (t.kind == Kind.NUMBER) {
			return new Literal(LiteralType.NUMBER, next().text);
		}
		if ((isOp(t, "-") || isOp(t, "+")) && peek(1).kind == Kind.NUMBER) {
			at++;
			return new Literal(LiteralType.NUMBER, (t.text.equals("-") ? "-" : "") + next().text);
		}
		if (acceptKeyword("TRUE") || acceptKeyword("FALSE")) {
			return new Literal(LiteralType.BOOLEAN, t.text.toUpperCase());
		}
		if (acceptKeyword("NULL")) {
			return Literal.NULL;
		}
		if (t.kind == Kind.PARAM) {
			next();
			boolean named = t.text.startsWith("@");
			QueryParameter p = new QueryParameter(named ? t.text.substring(1) : "Parameter" + (parameters.size() + 1), named);
			parameters.add(p);
			return p;
		}
		if (acceptOp("(")) {
			ExpressionNode e = peekKeyword("SELECT") ? new SubqueryNode(select()) : expr();
			expectOp(")");
			return e;
		}
		if (!isName(t)) {
			throw error("expression expected");
		}
		List<String> parts = qualifiedName();
		String last = parts.remove(parts.size() - 1);
		if (!acceptOp("(")) {
			SelectItem column = new SelectItem(last);
			column.qualifier = parts.isEmpty() ? null : String.join(".", parts);
			return column;
		}
		parts.add(last);
		String fn = String.join(".", parts);
		SelectItemList<ExpressionNode> args = new SelectItemList<ExpressionNode>();
		if (acceptOp("*")) {
			args.add(new SelectItem("*"));
		} else if (!isOp(peek(0), ")")) {
			if (fn.equalsIgnoreCase("POSITION")) {
				args.add(primary());
				if (acceptKeyword("IN")) {
					args.add(primary());
				}
			}
			while (args.size() == 0 || acceptOp(",")) {
				args.add(expr());
			}
		}
		expectOp(")");
		return new ServerFunctionItem(fn, args);
	}

	/** Names a ? after the column it is compared with or assigned to. */
	private ExpressionNode bindName(ExpressionNode e, String column) {
		if (column != null && e instanceof QueryParameter && !((QueryParameter) e).isNamed()) {
			((QueryParameter) e).setName(column);
		}
		return e;
	}

	private List<String> qualifiedName() throws ServiceException {
		List<String> parts = new ArrayList<String>();
		do {
			parts.add(name());
		} while (acceptOp("."));
		return parts;
	}

	private String name() throws ServiceException {
		if (!isName(peek(0))) {
			throw error("name expected");
		}
		return next().text;
	}

	private int integer() throws ServiceException {
		if (peek(0).kind != Kind.NUMBER) {
			throw error("number expected");
		}
		try {
			return Integer.parseInt(peek(0).text);
		} catch (NumberFormatException e) {
			throw error("integer expected");
		} finally {
			at++;
		}
	}

	private boolean isName(Token t) {
		return t.kind == Kind.QUOTED || t.kind == Kind.IDENT && !isKeyword(t.text);
	}

	private static boolean isOp(Token t, String op) {
		return t.kind == Kind.OP && t.text.equals(op);
	}

	private Token peek(int n) {
		return tokens.get(Math.min(at + n, tokens.size() - 1));
	}

	private Token next() {
		return tokens.get(at++);
	}

	private boolean peekKeyword(String kw) {
		return peek(0).kind == Kind.IDENT && peek(0).text.equalsIgnoreCase(kw);
	}

	private boolean acceptKeyword(String kw) {
		if (peekKeyword(kw)) {
			at++;
			return true;
		}
		return false;
	}

	private void expectKeyword(String kw) throws ServiceException {
		if (!acceptKeyword(kw)) {
			throw error(kw + " expected");
		}
	}

	private boolean acceptOp(String op) {
		if (isOp(peek(0), op)) {
			at++;
			return true;
		}
		return false;
	}

	private void expectOp(String op) throws ServiceException {
		if (!acceptOp(op)) {
			throw error(op + " expected");
		}
	}

	private ServiceException error(String detail) {
		Token t = peek(0);
		return error(detail, t.kind == Kind.EOF ? "end of statement" : t.text, t.pos);
	}

	private static ServiceException error(String detail, Object near, int pos) {
		return new ServiceException("ParseQuery", "Failed to parse query: '" + detail + "' near '" + near + "' at position " + pos);
	}

	private void lex() throws ServiceException {
		int i = 0;
		int n = sql.length();
		while (i < n) {
			char c = sql.charAt(i);
			int start = i;
			if (Character.isWhitespace(c)) {
				i++;
			} else if (sql.startsWith("--", i)) {
				i = sql.indexOf('\n', i) < 0 ? n : sql.indexOf('\n', i);
			} else if (sql.startsWith("/*", i)) {
				i = sql.indexOf("*/", i + 2) < 0 ? n : sql.indexOf("*/", i + 2) + 2;
			} else if (c == '\'' || (c == 'N' || c == 'n') && i + 1 < n && sql.charAt(i + 1) == '\'') {
				i = quoted(i + (c == '\'' ? 0 : 1), '\'', '\'', Kind.STRING);
			} else if (c == '[') {
				i = quoted(i, '[', ']', Kind.QUOTED);
			} else if (c == '"' || c == '`') {
				i = quoted(i, c, c, Kind.QUOTED);
			} else if (Character.isDigit(c) || c == '.' && i + 1 < n && Character.isDigit(sql.charAt(i + 1))) {
				while (i < n && (Character.isDigit(sql.charAt(i)) || sql.charAt(i) == '.')) {
					i++;
				}
				if (i < n && (sql.charAt(i) == 'e' || sql.charAt(i) == 'E')) {
					i += i + 1 < n && (sql.charAt(i + 1) == '+' || sql.charAt(i + 1) == '-') ? 2 : 1;
					while (i < n && Character.isDigit(sql.charAt(i))) {
						i++;
					}
				}
				tokens.add(new Token(Kind.NUMBER, sql.substring(start, i), start));
			} else if (Character.isLetter(c) || c == '_' || c == '@' || c == '$') {
				i++;
				while (i < n && (Character.isLetterOrDigit(sql.charAt(i)) || sql.charAt(i) == '_' || sql.charAt(i) == '$')) {
					i++;
				}
				tokens.add(new Token(c == '@' ? Kind.PARAM : Kind.IDENT, sql.substring(start, i), start));
			} else if (c == '?') {
				tokens.add(new Token(Kind.PARAM, "?", i++));
			} else if (i + 1 < n && (sql.startsWith("!=", i) || sql.startsWith("<>", i) || sql.startsWith("<=", i) || sql.startsWith(">=", i))) {
				tokens.add(new Token(Kind.OP, sql.substring(i, i + 2), i));
				i += 2;
			} else if ("=<>*+-(),.;".indexOf(c) >= 0) {
				tokens.add(new Token(Kind.OP, String.valueOf(c), i++));
			} else {
				throw error("unexpected character", c, i);
			}
		}
		tokens.add(new Token(Kind.EOF, "", n));
	}

	/** Reads a quoted token from open to close, where a doubled close stands for itself. */
	private int quoted(int i, char open, char close, Kind kind) throws ServiceException {
		StringBuilder sb = new StringBuilder();
		int start = i++;
		while (true) {
			if (i >= sql.length()) {
				throw error("unterminated quote", open, start);
			}
			char c = sql.charAt(i++);
			if (c == close) {
				if (i < sql.length() && sql.charAt(i) == close) {
					i++;
				} else {
					tokens.add(new Token(kind, sb.toString(), start));
					return i;
				}
			}
			sb.append(c);
		}
	}
}
