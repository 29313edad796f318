package PrivoRa;

public class OctetLengthFunction extends SqlFunction {
	public OctetLengthFunction() {
		super("OCTET_LENGTH", 4, 1, 1);
	}

	@Override
	public Object evaluate(QueryContext context, Object[] dta) throws Exception {
		// A SQL NULL argument returns NULL.
		checkArguments(dta);

		if (isNull(dta[0])) {
			return null;
		}

		// The result is the byte count from Util.toBytes of the text form, not the character
		// count.
		String ret = converter.toText(dta[0], "");

		try {
			byte[] data = Util.toBytes(ret);

			return data.length;
		} catch (Exception ex) {
			throw SqlErrors.create("Function", SqlErrors.format("It doesn't support to convert the '{0}' to '{1}'.", new Object[] { dta[0].getClass().toString(), "BINARY" }), new Object[0]);
		}
	}
}
