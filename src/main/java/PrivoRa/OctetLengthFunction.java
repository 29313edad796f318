package PrivoRa;

public class OctetLengthFunction extends ScalarFunction {
	public OctetLengthFunction() {
		super("OCTET_LENGTH", 4, 1, 1);
	}

	@Override
	public Object evaluate(EvaluationContext context, Object[] dta) throws Exception {
		// A SQL NULL argument returns NULL.
		checkArguments(dta);

		if (isNull(dta[0])) {
			return null;
		}

		// The result is the byte count from StringUtils.toBytes of the text form, not the character
		// count.
		String ret = converter.asString(dta[0], "");

		try {
			byte[] data = StringUtils.toBytes(ret);

			return data.length;
		} catch (Exception ex) {
			throw ServiceErrors.create("Function", ServiceErrors.format("It doesn't support to convert the '{0}' to '{1}'.", new Object[] { dta[0].getClass().toString(), "BINARY" }), new Object[0]);
		}
	}
}
