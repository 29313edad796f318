/*
 * Rewrites a call to UTC_TIMESTAMP with no parameters into a SYSUTCDATETIME server function and
 * keeps any alias. matchesExpression accepts only ServerFunctionItem nodes with that name and an
 * empty parameter list, and rewriteExpression returns every other name unchanged.
 */
package PrivoRa;

final class UtcTimestampRewriter implements ExpressionRewriter{

	@Override
	public ExpressionNode rewriteExpression(SelectItem expr) throws Exception {
		if(!StringUtils.areEqual("UTC_TIMESTAMP", expr.getName()))		
			return expr;
		
		// rewriteExpression itself checks only the name, so this cast depends on matchesExpression
		// having accepted the item.
		ServerFunctionItem func = (ServerFunctionItem)expr;
		if(expr.hasAlias()){
			return new ServerFunctionItem("SYSUTCDATETIME", func.getAlias(), func.getParameters());
		}else{
			return new ServerFunctionItem("SYSUTCDATETIME", func.getParameters());				
		}
	}
	
	@Override
	public boolean matchesExpression(SelectItem item){
		ServerFunctionItem func;

		if(!(item instanceof ServerFunctionItem))
			return false;

		func = (ServerFunctionItem)item;
		return StringUtils.areEqual("UTC_TIMESTAMP", func.getName()) && 0 == func.getParameters().size();		
	}
}
