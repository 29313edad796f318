package PrivoRa;

final class UtcTimestampRewriter implements ExpressionRewriter{

	@Override
	public Expression rewriteExpression(SelectItem expr) throws Exception {
		// Non-matching items come back unchanged. For items accepted by matchesExpression, the
		// cast below holds.
		if(!StringUtils.equalsIgnoreCase("UTC_TIMESTAMP", expr.getName()))		
			return expr;
		
		FunctionCall func = (FunctionCall)expr;
		if(expr.hasAlias()){
			// Keeps the alias and the arguments and changes only the function name.
			return new FunctionCall("SYSUTCDATETIME", func.getAlias(), func.getArguments());
		}else{
			return new FunctionCall("SYSUTCDATETIME", func.getArguments());				
		}
	}
	
	@Override
	public boolean matchesExpression(SelectItem item){
		FunctionCall func;

		if(!(item instanceof FunctionCall))
			return false;

		func = (FunctionCall)item;
		// Only a zero-argument UTC_TIMESTAMP call, in any case, is rewritten.
		return StringUtils.equalsIgnoreCase("UTC_TIMESTAMP", ((FunctionCall) (func)).getName()) && 0 == ((FunctionCall) (func)).getArguments().size();		
	}
}
