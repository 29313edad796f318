package PrivoRa;

import java.sql.Types;

public class OctetLengthFunction extends ScalarFunction {
	public OctetLengthFunction() {
		super("OCTET_LENGTH", Types.INTEGER, 1, 1);
	}

	@Override
	public Object evaluate(EvaluationContext context, Object[] args) throws Exception {
		// A SQL NULL argument returns NULL.
		checkArguments(args);

		if (isNull(args[0])) {
			return null;
		}

		// The result is the byte count from StringUtils.toBytes of the text form, not the character
		// count.
		String text = converter.asString(args[0], "");

		try {
			byte[] data = StringUtils.toBytes(text);

			return data.length;
		} catch (Exception ex) {
			throw ServiceErrors.create("Function", ServiceErrors.format("It doesn't support to convert the '{0}' to '{1}'.", new Object[] { args[0].getClass().toString(), "BINARY" }), new Object[0]);
		}
	}
}
