package PrivoRa;

import java.sql.Types;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Translates a parsed WHERE tree into Eloqua filter text. With hasCount, each part is
 * parenthesized and field names are quoted; without it, the parts are written bare. It also
 * extracts ids, UpdatedAt and SubmittedAt values from the condition.
 */
public class EloquaQueryBuilder extends ExportQueryBase {
	/**
	 * Only ever set to true here and never reset. Once set, every later LogicalNode passed to
	 * appendCondition on this builder throws.
	 */
	private boolean usesExportToken = false;

	private Hashtable<String, String> columnNames = new Hashtable<String, String>();

	
	
	public EloquaQueryBuilder() {		
		// Pseudo columns are keyed by lower-cased name. Predicates on them are skipped in
		// appendCondition, except the two names excluded here, which stay filterable.
		String[] pseudoColumns = ConnectorSettings.current.getList(SettingKey.PseudoColumns);

		for (int i = 0; i < pseudoColumns.length; i++) {
			if (!pseudoColumns[i].toLowerCase().equals("CampaignElement.campaignid".toLowerCase()) && !pseudoColumns[i].toLowerCase().equals("formid")) {
				columnNames.put(pseudoColumns[i].toLowerCase(), pseudoColumns[i]);
			}
		}

		// Fills the static per-entity column table used by matchesKnownColumn.
		initDefaultColumns();
	}

	/**
	 * Get the column list that is going to be in the query.
	 */
	protected String getColumnList(QueryStatement queryStatement) {
		// Select item names are joined with ';', for example "Id;Name". A null statement or select
		// clause gives "".
		StringBuffer columnList = new StringBuffer();

		if (queryStatement != null) {
			if (queryStatement.getSelect() != null && queryStatement.getSelect().getSelectItems() != null) {
				for (SelectItem col : queryStatement.getSelect().getSelectItems()) {
					if (columnList.length() > 0) {
						columnList.append(";");
					}
					columnList.append(col.getName());
				}
			}
		}
		
		return columnList.toString();
	}	
	
	/**
	 * Get the filter that is going to be in the query for this query statement.
	 *
	 * @param queryStatement Query statement containing the WHERE/predicate and
	 *   the other SQL clauses.
	 * @param columns List of columns and the references that they represent.
	 * @param hasCount Flag set when the filter is built for the Bulk API.
	 */
	protected String buildWhereClause(QueryStatement queryStatement,
			ColumnList columns, boolean hasCount) throws ServiceException {
		return buildWhereClause(queryStatement, columns, hasCount, false);
	}
	/**
	 * Get the filter that is going to be in the query for this query statement.
	 *
	 * @param queryStatement Query statement containing the WHERE/predicate and
	 *   the other SQL clauses.
	 * @param columns List of columns and the references that they represent.
	 * @param hasCount Flag set when the filter is built for the Bulk API.
	 * @param timeZoneEastern Flag to convert datetime values to Eastern time.
	 */
	protected String buildWhereClause(QueryStatement queryStatement,
			ColumnList columns, boolean hasCount, boolean timeZoneEastern) throws ServiceException {
		StringBuilder whereClause = new StringBuilder();

		if (queryStatement != null && columns != null) {
			if (queryStatement.getTableExpression() != null && queryStatement.getTableExpression().getCondition() != null) {
				// Assumes a select clause exists whenever a condition does; its items are read
				// without a null check.
				appendCondition(queryStatement.getTableExpression().getCondition(), whereClause,
						columns, queryStatement.getSelect().getSelectItems(), queryStatement.getSelect().getTableName(), hasCount, timeZoneEastern);
			}
		}

		// With hasCount, every node adds its own parentheses, and only the outermost pair is
		// removed here. "((A='1') AND (B='2'))" becomes "(A='1') AND (B='2')". Output of two
		// characters or fewer, such as "()", becomes "".
		if (hasCount) {
			// Strip the outer parentheses.
			if (whereClause.length() > 2) {
				return whereClause.substring(1, whereClause.length() - 1);
			} else {
				return "";
			}
		}

		return whereClause.toString();
	}

	/**
	 * Generates the filter part of the Eloqua dynamic query.
	 *
	 * @param condition The current predicate to be interpreted.
	 * @param whereClause Buffer containing the current contents of the where clause.
	 * @param columns List of columns and the references that they represent.
	 * @param selectItems List of columns in the current select clause.
	 * @param entity Name of the entity to query.
	 * @param hasCount Flag set when the filter is built for the Bulk API.
	 * @param timeZoneEastern Flag to convert datetime values to Eastern time.
	 */
	public void appendCondition(ExpressionNode condition, StringBuilder whereClause,
			ColumnList columns, SelectItemList<SelectItem> selectItems, String entity, boolean hasCount,boolean timeZoneEastern) throws ServiceException{
		if (condition instanceof LogicalNode) {
			LogicalNode logical = (LogicalNode) condition;
			String operation = null;

			// Figure out which Eloqua dynamic query logical operator to use.
			switch (logical.getOperator()) {
			case And:
				operation = " AND ";
				break;

			case Or:
				if (hasCount) {
					if (entity.startsWith("Activity_")) {
						return;
					} else {
						operation = " OR ";
					}
				} else {
					return;
				}
				break;

			default:
				break;
			}

			// Both sides are translated before anything is written, so a side that translates to
			// nothing can be left out without a dangling operator.
			StringBuilder leftClause = new StringBuilder();
			StringBuilder rightClause = new StringBuilder();

			// Evaluate the left and the right parts of the expression.
			appendCondition(logical.getLeft(), leftClause, columns, selectItems, entity, hasCount,timeZoneEastern);
			appendCondition(logical.getRight(), rightClause, columns, selectItems, entity, hasCount,timeZoneEastern);

			// If neither side yields text, an empty "()" is still written. buildWhereClause
			// reduces a bare "()" to "".
			if (hasCount) {
				// Query filter has to be surrounded by parentheses.
				whereClause.append("(");
			}

			// The operator is written only with hasCount; without it, the two sides are appended
			// one after the other.
			if (leftClause.length() > 0 && rightClause.length() > 0) {
				whereClause.append(leftClause.toString());
				if (hasCount) {
					whereClause.append(operation);
				}
				whereClause.append(rightClause.toString());
			} else if (leftClause.length() > 0) {
				whereClause.append(leftClause.toString());
			} else if (rightClause.length() > 0) {
				whereClause.append(rightClause.toString());
			}
			
			
			// This check runs after the children are processed. An exportToken predicate anywhere
			// below this node, or one seen earlier by this builder, therefore throws here. A lone
			// exportToken predicate with no logical node above it passes.
			if(usesExportToken)
			{
				throw ServiceErrors.create("BulkExport", 
						"Bulk export failed: {0}", "The filter must be specified when the export definition is created, not when it used to retrieve data.");			
			}
			
			if (hasCount) {
				// Query filter has to be surrounded by parentheses.
				whereClause.append(")");
			}
		} else { // Is a query condition (hopefully).
			// Skip conditions that cannot be translated.
			if (condition instanceof NotNode) {
				return;
			}

			PredicateNode predicate =
					(PredicateNode) condition;
			String leftOperand = null;
			String rightOperand = null;
			String simpleOperator = predicate.getOperatorText();

			// Check for special conditions that we cannot translate.
			if (predicate.getLeft() instanceof SubqueryNode ||
					predicate.getRight() instanceof SubqueryNode) {
				return;
			}

			// Any operator outside this list makes the predicate silently drop out of the filter.
			// Plain "IS" is not accepted, only "IS NOT".
			if (!(simpleOperator.equals("IS NOT") ||
					simpleOperator.equals("=") ||
					simpleOperator.equals("!=") ||
					simpleOperator.equals(">") ||
					simpleOperator.equals("<") ||
					simpleOperator.equals(">=") ||
					simpleOperator.equals("<=") ||
					// IN is accepted only without hasCount, LIKE only with it.
					(simpleOperator.equalsIgnoreCase("in") && !hasCount) || 
					(simpleOperator.equalsIgnoreCase("LIKE") && hasCount)
					)) {
				return;
			}


			// Find out what field is being compared and what is the operator being
			//  used.
			leftOperand = predicate.getColumnName();

			// Check if the column has been aliased and if so, revert to the
			//  original column.
			for (SelectItem column : selectItems) {
				if (!(column instanceof SubqueryNode)) {
					if (column.getAlias().equals(leftOperand)) {
						leftOperand = column.getName();
					}
				}
			}

			//If this column is in our list, early exit, we don't handle it here
			if(columnNames.containsKey(leftOperand.toLowerCase()) || columnNames.containsKey((entity+"."+leftOperand).toLowerCase()))
			{
				return;
			}		
			
			//Check that the column is in the original list
			if(!hasCount && !(matchesKnownColumn(leftOperand,entity)))
			{
				return;
			}

			if(!hasCount && leftOperand.equalsIgnoreCase("ID") && entity.equalsIgnoreCase("Account") && 
					(simpleOperator.equals(">") ||simpleOperator.equals(">=") ||simpleOperator.equals("<") ||simpleOperator.equals("<=")))
			{
				//GREATER THAN filters on Account Id column not allowed
				return;
			}
						
			int columnType = Types.VARCHAR;

			//Set our flag for the exportToken
			if(leftOperand.equalsIgnoreCase("exportToken")){ usesExportToken = true; }
			
			boolean idColumn = hasCount && leftOperand.equalsIgnoreCase("id"); 
			// rightOperand becomes the remote field expression, while leftOperand keeps the SQL
			// name for the later type lookup.
			rightOperand = leftOperand; //Keep a backup of the original column name

			//Skip the column lookup for the exportToken column
			if(!StringUtils.areEqual(rightOperand, "exportToken"))
			{
				// The first matching column wins. If none matches, the type stays VARCHAR and the
				// plain name is used unquoted, even with hasCount.
				for (int i=0; i<columns.size(); i++) {
					Column column = columns.getItem(i);

					if (column.getName() != null) {
						if (ColumnNames.matches(column.getName(), rightOperand)) {
							columnType = column.getDataType();
							// Treat the -99 type as VARCHAR.
							if (columnType == -99) {
								columnType = Types.VARCHAR;
							}

							// With hasCount, "statement" takes precedence over "other:statement".
							// If neither is set, the column throws. The chosen field is passed
							// through quote().
							if (hasCount) {
								if (!StringUtils.isEmpty(column.getProperty(
										"statement"))) {
									// If both other:statement and statement are present,
									//  give precedence to statement.
									rightOperand = column.getProperty(
											"statement");
								} else if (StringUtils.isEmpty(
										column.getProperty("other:statement"))) {
									// Column cannot be represented under the Eloqua
									//  dynamic query service.
									throw ServiceErrors.create("Export data",
											"The column {0} is not supported when using the Bulk API.", rightOperand);
								} else {
									rightOperand = column.getProperty(
											"other:statement");
								}

								// Encase field value in Eloqua dynamic query format.
								rightOperand = quote(rightOperand);
							} else {
								// Use select column name when available.
								if (!StringUtils.isEmpty(column.getProperty(
										"selectcolumnname"))) {
									rightOperand = column.getProperty(
											"selectcolumnname");
								}
							}

							break;
						}
					}
				}
			}
			
			//If they try to build a query on a datetime column
			if (columnType == Types.DATE || columnType == Types.TIMESTAMP) {
				if (simpleOperator.equals("=") ) {
					throw ServiceErrors.create("EloquaQueryItem",
							"The \"=\" operator cannot be used with datetime " +
									"columns in the WHERE clause. However, the " +
									"\"<\", \">\", \">=\", and \"<=\" operators can " +
									"be used to filter on datetime columns.", new Object[0]);
				}
			}

			if (hasCount) {
				// Query filter has to be surrounded by parentheses.
				whereClause.append("(");
			}

			// LIKE becomes "~", IN becomes "=", IS NOT becomes "!=". All other accepted operators
			// are written as they appear.
			String logicalOperator = predicate.getOperatorText().toUpperCase();

			if (logicalOperator.equals("LIKE")) {
				// Convert this logical operator to the Eloqua equivalent.
				logicalOperator = "~";
			} else if (logicalOperator.equals("IN")) {
				logicalOperator = "=";
			}

			if (logicalOperator.equals("IS NOT")) {
				logicalOperator = "!=";
			}



			ExpressionNode item;
			try {
				item = predicate.getRight();
			} catch (Exception x) {
				throw new ServiceException("", ExceptionUtils.getMessage(x));
			}

			ListNode itemList;

			// A single value is wrapped in a one-element list, so IN lists and scalar comparisons
			// share one loop. Each item writes its own field, operator and value.
			if (item instanceof ListNode) {
				itemList = (ListNode)item;
			} else {
				itemList = new ListNode(new ExpressionNode[] { item });
			}


			for (ExpressionNode innerItem : itemList.getItems()) {

				whereClause.append(rightOperand);
				whereClause.append(logicalOperator);

				// A NULL value becomes the text NULL, which is then formatted as a string below.
				String value = (innerItem.getValue().isNull()) ? "NULL" : innerItem.getValue().asString("").trim();
								
				// For a literal right side, its own text replaces the item value. The type is
				// re-read from columns by the SQL name, and -99 again counts as VARCHAR.
				if (predicate.hasLiteralRight()) {
					// Create the appropriate filter value.
					Literal stringLiteral = (Literal)predicate.getRight();

					if (stringLiteral != null && stringLiteral.getType() != null) {
						columnType = Types.VARCHAR;
						if (columns.hasColumn(leftOperand) && columns.getDataType(leftOperand) != -99) {
							columnType = columns.getDataType(leftOperand);
						}

						value = stringLiteral.getText();
					}
				}



				// A value that fails to parse is used as it is. A parsed value is optionally
				// shifted to Eastern time, then formatted with the SourceDatetimeStringFormat
				// setting.
				if (columnType == Types.DATE || columnType == Types.TIMESTAMP) {
					// Datetime values are reformatted to the source datetime format,
					//  converted to Eastern time when requested.
					String convertedDatetime = "";
					try {
						DateTime dateTime = DateTime.parse(value, 
								false, true).normalize();
						if(timeZoneEastern)
							dateTime = EloquaExportQuery.toEasternStandard(dateTime);
						convertedDatetime = dateTime.format(
								ConnectorSettings.current.getString(SettingKey.SourceDatetimeStringFormat));
					} catch (Exception e) {
						// Unparseable values are used as they are.
					}
					
					if (!convertedDatetime.equals("")) {
						value = convertedDatetime;
					}
					// Every doubled single quote is rewritten as backslash-quote: 'O''Brien'
					// becomes 'O\'Brien'.
					whereClause.append(SqlLiterals.format(
							new Literal(LiteralType.STRING, value)).replace("''", "\\'"));
					
				} else {
					// A null or empty value is written as '' without going through SqlLiterals.
					if (StringUtils.isEmpty(value)) {
						whereClause.append("''");
					} else {
						whereClause.append(SqlLiterals.format(
								new Literal(LiteralType.STRING, value)).replace("''", "\\'"));
					}
				}
			}

			if (hasCount) {
				// Query filter has to be surrounded by parentheses.
				whereClause.append(")");
			}
		}
	}
	
	/**
	 * True when the bulk filter takes every part of the condition: no predicate of it is skipped,
	 * and no OR is dropped.
	 */
	public boolean takesAll(ExpressionNode condition, ColumnList columns, SelectItemList<SelectItem> selectItems, String entity)
			throws ServiceException {
		if (condition instanceof LogicalNode) {
			LogicalNode l = (LogicalNode) condition;
			return !(l.getOperator() == LogicalOperator.Or && entity.startsWith("Activity_")) && takesAll(l.getLeft(), columns, selectItems, entity)
					&& takesAll(l.getRight(), columns, selectItems, entity);
		}
		StringBuilder filter = new StringBuilder();
		appendCondition(condition, filter, columns, selectItems, entity, true, false);
		return filter.length() > 0;
	}

	/**
	 * Get the ids filter for this query statement.
	 *
	 * @param queryStatement Query statement containing the WHERE/predicate and
	 *   the other SQL clauses.
	 * @param columns List of columns and the references that they represent.
	 * @param hasCount Flag set when the filter is built for the Bulk API.
	 */
	protected String buildIdsFilter(QueryStatement queryStatement,
			ColumnList columns, boolean hasCount) throws ServiceException {
		// Only a top-level predicate is examined. appendIdsCondition does not descend into logical
		// nodes, so an id IN list combined with AND yields "".
		StringBuilder idFilter = new StringBuilder();

		if (queryStatement != null && columns != null) {
			if (queryStatement.getTableExpression() != null && queryStatement.getTableExpression().getCondition() != null) {
				appendIdsCondition(queryStatement.getTableExpression().getCondition(), idFilter,
						columns, queryStatement.getSelect().getSelectItems(), hasCount);
			}

		}

		return idFilter.toString();
	}

	/**
	 * Generates the ids[] parameter in the filter part of the Eloqua data
	 *   query.
	 *
	 * @param expression The current expression to be interpreted.
	 * @param whereClause String builder to use.
	 * @param selectItems List of columns in the current select clause.
	 * @param hasCount Flag set when the filter is built for the Bulk API.
	 */	
	public void appendIdsCondition(ExpressionNode expression, StringBuilder whereClause,
			ColumnList columns, SelectItemList<SelectItem> selectItems, boolean hasCount) throws ServiceException {
		String columnName;

		if (expression instanceof PredicateNode) {
			PredicateNode predicate = (PredicateNode)expression;

			// Only an IN on id without hasCount applies. For example, id IN (1, 2) yields { "ids"
			// : [1, 2], "depth":"complete" }.
			if (StringUtils.areEqual("in",predicate.getOperatorText()) && !hasCount ) {
				// Find out what field is being compared and what is the operator being
				//  used.
				columnName = predicate.getColumnName();

				// Check if the column has been aliased and if so, revert to the
				//  original column.
				for (SelectItem column : selectItems) {
					if (!(column instanceof SubqueryNode)) {
						if (column.getAlias().equals(columnName)) {
							columnName = column.getName();
						}
					}
				}

				if (StringUtils.areEqual("id", columnName)) {
					String listOfIds = "";
					try {
						// Currently only processed if the itemList 
						// is of type ListNode
						if(predicate.getRight() instanceof ListNode)
						{
							whereClause.append("{ \"ids\" : ");
							for(ExpressionNode id : ((ListNode)predicate.getRight()).getItems())
							{
								if( listOfIds.length() != 0)
								{ listOfIds += ", "; }
								else
								{ listOfIds += '['; }
								// Ids are inserted unquoted, exactly as their trimmed string
								// values.
								listOfIds += id.getValue().asString("").trim();
							}
							listOfIds +=  "], ";
							whereClause.append(listOfIds);
							whereClause.append("\"depth\":\"complete\" }");
						}
					} catch (Exception x) {
						throw new ServiceException("", ExceptionUtils.getMessage(x));
					}
				}
			}
		}
	}	
	
	/**
	 * Gets the column list to be placed in the select clause based on the
	 *   current contents of the select query.
	 */
	public String buildColumnList(SelectQuery node, ColumnList columns) 
	throws ServiceException{
		StringBuffer columnList = new StringBuffer(200);

		if (node instanceof PlainSelectQuery) {
			PlainSelectQuery select =
					(PlainSelectQuery) node;

			// Add each of the assignments to the select query.
			for (SelectItem selectItem : select.getSelectItems()) {
				boolean appendItem = false;

				// Plain columns are always included. A literal is included only when it or its
				// type is null; other expressions are left out.
				if (selectItem.isColumn()) {
					appendItem = true;
				} else if (selectItem.isLiteral()) {
					Literal literal = (Literal)selectItem.getExpression();

					// Literals without a value or a type are included.
					if (literal == null || literal.getType() == null) {
						appendItem = true;
					}
				}

				if (appendItem) {
					if (columnList.length() > 0) {
						columnList.append(",");
					}

					// Each name is replaced by the table column's own name, which the callers
					// compare with, and the results are joined with commas.
					columnList.append(columns.getColumn(
							selectItem.getName()).getName());
				}
			}
		}

		return columnList.toString();
	}

	/**
	 * Given a column name, the function searches for the specified column in
	 *   a filter of type "=", e.g. id="1".
	 */
	protected String findEqualValue(QueryStatement queryStatement, String column) {
		Vector stack;
		ExpressionNode condition;

		if (StringUtils.isEmpty(column) ||
				queryStatement == null ||
				queryStatement.getTableExpression() == null ||
				queryStatement.getTableExpression().getCondition() == null) {
			return null;
		}

		// Walks AND branches only, breadth first. The first EQUAL predicate naming the
		// column on either side wins; with none, the result is null.
		stack = new Vector();
		stack.add(queryStatement.getTableExpression().getCondition());

		do {
			// Take the first element.
			condition = (ExpressionNode)stack.remove(0);

			if (condition instanceof PredicateNode) {
				PredicateNode predicate =
						(PredicateNode) condition;

				// Check for a predicate matching the specified column name.
				if (predicate.getOperator() == ComparisonOperator.EQUAL) {
					if (predicate.getLeft() instanceof SelectItem) {
						SelectItem tableColumn =
								(SelectItem) predicate.getLeft();
						String columnName = tableColumn.getName();

						if (StringUtils.areEqual(columnName, column)) {
							return predicate.getRight().getValue().asString(null);
						}
					}
					if (predicate.getRight() instanceof SelectItem) {
						SelectItem tableColumn =
								(SelectItem) predicate.getRight();
						String columnName = tableColumn.getName();

						if (StringUtils.areEqual(columnName, column)) {
							return predicate.getLeft().getValue().asString(null);
						}
					}
				}
			} else if (condition instanceof LogicalNode && ((LogicalNode) condition).getOperator() == LogicalOperator.And) {
				LogicalNode and =
						(LogicalNode) condition;

				stack.add(and.getLeft());
				stack.add(and.getRight());
			}
		} while(stack.size() > 0);

		return null;
	}

	/**
	 * @param queryStatement Data query.
	 * @param columns List of columns being referenced in the query.
	 * @return Datetime value as a string, null otherwise.
	 */
	protected String getUpdatedAtFrom(QueryStatement queryStatement,
			ColumnList columns) throws ServiceException
			{
		ExpressionNode condition;

		if (queryStatement != null && columns != null &&
				queryStatement.getTableExpression() != null &&
				queryStatement.getTableExpression().getCondition() != null) {
			condition = queryStatement.getTableExpression().getCondition();

			// Only a condition that is itself a single predicate is checked, so UpdatedAt inside
			// an AND is not found. "=" and ">=" are accepted, ">" is not.
			if (condition instanceof PredicateNode) {
				PredicateNode predicate =
						(PredicateNode) condition;

				if (predicate.getLeft() instanceof SelectItem &&
						StringUtils.areEqual(((SelectItem)predicate.getLeft()).getName(),
								"UpdatedAt")) {
					// Is a filter on UpdatedAt.
					if (predicate.getOperator() == ComparisonOperator.EQUAL ||
							predicate.getOperator() == ComparisonOperator.BIGGER_EQUAL) {
						return predicate.getRight().getValue().asString(null);
					}
				}
			}
		}

		return null;
	}

	/**
	 * @param queryStatement Data query.
	 * @param columns List of columns being referenced in the query.
	 * @return Value as a unix date time string, null otherwise.
	 */
	protected String getSubmittedFrom(QueryStatement queryStatement,
			ColumnList columns) throws ServiceException {
		ExpressionNode condition;		

		// Applies only to sources whose name starts with "form_", compared case-insensitively.
		if (queryStatement != null && columns != null &&
				queryStatement.getTableExpression() != null &&
				queryStatement.getTableExpression().getCondition() != null &&
				queryStatement.getTableExpression().getSource() != null &&
				queryStatement.getTableExpression().getSource().getName().toLowerCase().startsWith("form_")) {
			Vector stack;

			condition = queryStatement.getTableExpression().getCondition();

			stack = new Vector();
			stack.add(condition);

			do {
				// Take the first element.
				condition = (ExpressionNode)stack.remove(0);

				if (condition instanceof PredicateNode) {
					PredicateNode predicate =
							(PredicateNode) condition;

					if ((predicate.getOperator() == ComparisonOperator.BIGGER ||
							predicate.getOperator() == ComparisonOperator.BIGGER_EQUAL) &&
							predicate.getLeft() instanceof SelectItem &&
							StringUtils.areEqual(((SelectItem)
									predicate.getLeft()).getName(),
									"SubmittedAt")) {
						// Is a filter on SubmittedAt so check if it's before
						//  or after.
						String value = predicate.getRight().getValue().asString(null);
						
						if(StringUtils.isEmpty(value)){
							return null;
						}
						
						// Produces an inclusive lower bound: "> 1000" gives "1001", while ">=
						// 1000" stays "1000".
						if (predicate.getOperator() == ComparisonOperator.BIGGER) {
							return (EloquaExportQuery.parseToUnixTime(value) + 1) + "";
						}
						
						return (EloquaExportQuery.parseToUnixTime(value)) + "";
					}
				} else if (condition instanceof LogicalNode) {
					LogicalNode and =
							(LogicalNode) condition;

					// Only AND branches are followed; anything under an OR is ignored.
					if (and.getOperator() == LogicalOperator.And) {
						stack.add(and.getLeft());
						stack.add(and.getRight());
					}
				}
			} while(stack.size() > 0);
		}

		return null;
	}

	/**
	 * @param queryStatement Data query.
	 * @param columns List of columns being referenced in the query.
	 * @return Value as a unix date time string, null otherwise.
	 */
	protected String getSubmittedTo(QueryStatement queryStatement,
			ColumnList columns) throws ServiceException
			{
		ExpressionNode condition;		

		if (queryStatement != null && columns != null &&
				queryStatement.getTableExpression() != null &&
				queryStatement.getTableExpression().getCondition() != null &&
				queryStatement.getTableExpression().getSource() != null &&
				queryStatement.getTableExpression().getSource().getName().toLowerCase().startsWith("form_")) {
			Vector stack;

			condition = queryStatement.getTableExpression().getCondition();

			stack = new Vector();
			stack.add(condition);

			do {
				// Take the first element.
				condition = (ExpressionNode)stack.remove(0);

				if (condition instanceof PredicateNode) {
					PredicateNode predicate =
							(PredicateNode) condition;

					if ((predicate.getOperator() == ComparisonOperator.SMALLER ||
							predicate.getOperator() == ComparisonOperator.SMALLER_EQUAL) &&
							predicate.getLeft() instanceof SelectItem &&
							StringUtils.areEqual(((SelectItem)
									predicate.getLeft()).getName(),
									"SubmittedAt")) {
						// Is a filter on SubmittedAt so check if it's before
						//  or after.
						String value = predicate.getRight().getValue().asString(null);
						
						if(StringUtils.isEmpty(value)){
							return null;
						}
						
						// Produces an exclusive upper bound: "< 1000" stays "1000", while "<=
						// 1000" gives "1001".
						if (predicate.getOperator() == ComparisonOperator.SMALLER) {
							return (EloquaExportQuery.parseToUnixTime(value) ) + "";
						}
						
						return (EloquaExportQuery.parseToUnixTime(value) + 1) + "";
					}
				} else if (condition instanceof LogicalNode) {
					LogicalNode and =
							(LogicalNode) condition;

					if (and.getOperator() == LogicalOperator.And) {
						stack.add(and.getLeft());
						stack.add(and.getRight());
					}
				}
			} while(stack.size() > 0);
		}

		return null;
	}

	//Columns per entity that may be used in filters.
	private static Hashtable<String, String[]> TABLE_COLUMNS = null;
	/**
	 * Builds the table only while it is null, so later calls keep the first contents.
	 */
	private static void initDefaultColumns()
	{
		if(TABLE_COLUMNS==null)
		{
			TABLE_COLUMNS = new Hashtable<String, String[]>();
			//Set up the columns for Contacts
			String [] contactColumns = new String[]{"id", "createdAt", "name", "emailAddress", "lastName" };
			TABLE_COLUMNS.put("Contact", contactColumns);

			//Set up the columns for Accounts
			String [] accountColumns = new String[]{"id", "name", "createdAt", "city", "country" };
			TABLE_COLUMNS.put("Account", accountColumns);
		}
	}

	/**
	 * This method checks that an optional column is in the list of default columns for that table.
	 */
	private static boolean matchesKnownColumn(String leftOperand, String entity)
	{
		// Entities with no entry accept any column. Listed entities accept only their listed
		// names, case-insensitively: Account with "city" passes, Account with "phone" does not.
		boolean goodToUse = true;
		if(TABLE_COLUMNS!=null ){
			for(Enumeration<String> e = TABLE_COLUMNS.keys();e.hasMoreElements() && goodToUse ;goodToUse = (goodToUse)?true:false )
			{
				String tableName = e.nextElement();
				//See if this column should even be checked
				if(StringUtils.areEqual(entity, tableName))
				{
					//The table name should be correct. 
					// If the column does in fact match one of the ones in our list
					goodToUse = false;

					String[] columnList = TABLE_COLUMNS.get(tableName);
					for(int i = 0; i < columnList.length; i++)
					{
						if(StringUtils.areEqual(leftOperand, columnList[i]))
						{ goodToUse = true; break; }
					}

				}
			}

		}
		return goodToUse;
	}


	//Quotes a value in single quotes, escaping backslashes and single quotes
	// by doubling them.
	private static String quote(String value) {
		// For example, a\b'c becomes 'a\\b''c'.
		StringBuilder buf = new StringBuilder();
		buf.append("'");
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '\\':
				buf.append('\\');
				break;
			case '\'':
				buf.append('\'');
				break;
			default:
				//normal
			}
			buf.append(c);
		}
		buf.append("'");
		return buf.toString();
	}	
}
