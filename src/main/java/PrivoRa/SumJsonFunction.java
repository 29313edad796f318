/*
 * Implements JSON_SUM, returning a double or null. When the first argument is a JSON document,
 * sumJsonValues sums it, and an [x] in the path fans out over array elements. Any other first
 * argument is read as JSON text: collectValues picks element values by index, range or x, and
 * those strings are parsed and added.
 */
package PrivoRa;

import java.sql.Types;
import java.util.Vector;

public class SumJsonFunction extends ScalarFunction {

	public SumJsonFunction() {
		super("JSON_SUM", Types.DOUBLE, 1, 2);
	}

	@Override
	public Object evaluate(EvaluationContext ctx, Object[] e) throws Exception {
		checkArguments(e);
		JsonDocument json = null;
		// p keeps the positions of e, so p[1] is the path in both modes; p[0] stays null when the
		// first argument is a document.
		String p[] = new String[e.length];
		for (int i = 0; i < e.length; ++i) {
			Object o = e[i];
			if(i == 0 && o instanceof JsonDocument)
				json = (JsonDocument)o;
			else
				p[i] = converter.asString(o, null);
		}
		if (json != null) {
			String path = JsonPaths.normalize(p.length > 1 ? p[1] : "");
			try {
				return sumJsonValues(json, path);
			} catch (Exception ex) {
				// Log the failure and return no value.
				Schema schema = ctx.getSchema();
				if (schema != null) {
					Logger diag = schema.getDiagnostics();
					if (diag != null) {
						diag.log(3, MessageCodes.FUNCTION_ERROR, "{0}: {1}", 
							"JSON_SUM", ExceptionUtils.getMessage(ex));
					}
				}
				return null;
			}
		} else {
			Vector rv = collectValues(p);
			// v stays null unless a non-null value is found, so no match yields null rather than
			// 0; for example, "2", null and "3.5" give 5.5.
			Double v = null;
			double d = 0;
			for (Object o : rv) {
				if (o != null) {
					String s = (String) o;
					try {
						d += StringUtils.toDouble(s, 0.0);
					} catch (Exception ex) {
						throw ServiceErrors.create("Function",
								ServiceErrors.format("The value {0} is not a numeric.", s));
					}
					v = new Double(d);
				}
			}
			return v;
		}
	}
	
	
	/**
	 * Returns the text of each selected element of the JSON in p[0], following the optional path
	 * in p[1], with null where an element lacks the tail path; an empty p[0] gives an empty
	 * vector.
	 */
	public static Vector collectValues(String p[]) throws ServiceException {
		Vector<String> rv = null;
		try {
			String p0 = p[0];
			if (StringUtils.isEmpty(p0)) {
				rv = new Vector<String>();
			} else {
				String path = "";
				if (p.length >= 2) {
					path = p[1];
				}
				
				boolean rootrel = false; 
				// Paths not starting with / are relative and number children from 0; absolute
				// paths number them from 1.
				if (!path.startsWith("/")) {
					// Relative.
					rootrel = true;
				}
				if (path.startsWith("$"))
					path = path.substring(1);
				StringBuffer preSpec = new StringBuffer();
				StringBuffer postSpec = new StringBuffer();
				
				String idxSpec = "";

				preSpec.append("/json/");
				int lb = path.indexOf("[");
				int rb = path.indexOf("]");
				// Dots become slashes on both sides of the brackets: items[2..4].price gives
				// prefix /json/items/, tail /price and spec 2..4. Without both brackets the prefix
				// stays /json/ and all of its children are read.
				if (lb != -1 && rb != -1) {
					String leftPath = path.substring(0, lb).replace('.', '/');
					preSpec.append(leftPath);
					if (!leftPath.endsWith("/") && leftPath.length() > 0)
						preSpec.append("/");
					String rightPath = path.substring(rb + 1).replace('.', '/');
					if (!rightPath.startsWith("/") && rightPath.length() > 0)
						postSpec.append("/");
					postSpec.append(rightPath);

					idxSpec = path.substring(lb + 1, rb);
				}
				boolean all = false;
				boolean elementSet = false;
				int ns = -1, ne = -1;
				try {
				// a..b selects a through b, with an end of -1 leaving the range open; x or an
				// empty spec selects all; anything else is a single index.
				if (idxSpec.length() > 0) {
					int di = idxSpec.indexOf("..");
					if (di > -1) {
						elementSet = true;
						ns = StringUtils.toInt(idxSpec.substring(0, di), -1);
						ne = StringUtils.toInt(idxSpec.substring(di+2), -1);
					} else if (idxSpec.equalsIgnoreCase("x")) {
						all = true;
					} else {
						ns = StringUtils.toInt(idxSpec, -1);
					}
				} else {
					all = true;
				}
				} catch (ServiceException ex) {
					throw ServiceErrors.create("Function", ServiceErrors.format("Invalid path :{0}, {1}.",
							path, ExceptionUtils.getMessage(ex)));
				}

				String pvalue = p0;
				// 1. Evaluate the path relative to the array.
				// 2. If array, then the value of ALL the elements are returned
				// 3. If array index is defined then the value of that element
				// is returned
				JsonDocument evaluator = new JsonDocument();
				evaluator.setLenient(true);
				evaluator.load(pvalue);
				evaluator.setRelative(rootrel);
				rv = new Vector<String>();
				JsonNode gn = evaluator.find(preSpec.toString());
				if (gn != null) {
					int childCount = gn.getChildCount();
					for (int i = 0; i < childCount; ++i) {
						int idx = i;
						if (!rootrel)
							idx += 1;
						boolean canHandle = false;
						if (elementSet) {
							canHandle = idx >= ns && (idx <= ne || ne == -1);
						} else if (all) {
							canHandle = true;
						} else {
							canHandle = idx == ns;
						}
						if (canHandle) {
							String s = null;
							JsonNode rgn = evaluator.find(preSpec.toString()
									+ "[" + idx + "]"
									+ postSpec.toString());
							if (rgn != null)
								s = rgn.getText();
							rv.add(s);
						}
					}
				}
			}
		} catch (Exception ex) {
			throw ServiceErrors.create("Function", ExceptionUtils.getMessage(ex));
		}
		return rv;

	}

	/**
	 * Replaces the first [x] with each index below the count and recurses, so later [x]s are
	 * expanded by deeper calls; a[x].b[x].c with 2 a items of 3 b each adds 6 values. A path
	 * without [x] yields the value at that path, or 0 if the path is absent.
	 */
	private static double sumJsonValues(JsonDocument json, String path) throws Exception {
		if (!path.contains("[x]")) {
			if (json.hasPath(path)) {
				json.select(path);
				return StringUtils.toDouble(json.getText(), 0d);
			}
			return 0;
		}
		double sum = 0;
		int pathLen = path.length();
		int startIndex = path.indexOf("[x]");
		String leftSub = path.substring(0, startIndex);
		String rightSub = path.substring(startIndex + "[x]".length(), pathLen);
		json.select(leftSub);
		// The count must be read right after selecting leftSub, because the recursive calls move
		// the selection.
		int len = json.getCount();
		for (int idx = 0; idx < len; ++idx) {
			StringBuilder sb = new StringBuilder();
			sb.append(leftSub);
			sb.append("[");
			sb.append(idx);
			sb.append("]");
			sb.append(rightSub);
			sum += sumJsonValues(json, sb.toString());
		}
		return sum;
	}
}
