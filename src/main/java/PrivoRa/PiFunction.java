package PrivoRa;

public class PiFunction extends ScalarFunction{

	public PiFunction() {
		super("PI", 8, 0, 0);
	}
	@Override
	public Object evaluate(EvaluationContext schema, Object mi[]) throws Exception {
		checkArguments(mi);
		// This literal is the closest double to pi, the same value as Math.PI.
		return Double.valueOf(3.14159265358979311600D);
	}
}
