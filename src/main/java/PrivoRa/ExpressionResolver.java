package PrivoRa;

/**
 * Resolves expressions.
 */
interface ExpressionResolver {
    /**
     * Resolves the given expression.
     *
     * @param expression Expression to resolve.
     * @return Resolved expression.
     */
    ExpressionNode resolve(ExpressionNode expression) throws Exception;
}
