/*
 * Runs a select query with extra filters and returns its items.
 */
package PrivoRa;

public interface RowExecutor {

	SelectItemList<SelectItem> execute(SelectQuery query, ExpressionNode additionalFilters) throws Exception;

}
