/*
 * matchesExpression says whether rewriteExpression applies to an item; the rewrite may throw.
 */
package PrivoRa;

/** Replaces a select item or function call the engine cannot run by one it can. */
interface ExpressionRewriter {
	ExpressionNode rewriteExpression(SelectItem item) throws Exception;

	boolean matchesExpression(SelectItem item);
}
