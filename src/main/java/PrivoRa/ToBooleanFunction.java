package PrivoRa;

public class ToBooleanFunction extends SingleValueFunction implements ValueFunction {

	@Override
	public String applyToValue(String originalValue, String[] parameters) throws ServiceException {
		// Returns "true" only when both the value and the first parameter read as true. A parse
		// failure gives "false" and extra parameters are ignored. For example, ("true", ["false"])
		// gives "false".
		if (parameters.length < 1) {
			throw new ServiceException(StringUtils.getClassName(this), "You must provide one parameter.");
		} else {
			try {
				// the value itself must be true.
				if (!StringUtils.parseBoolean(originalValue, false)) {
					return "false";
				}
			} catch (Exception ex) {
				return "false";
			}
			
			// the result is true only when the parameter is true as well.
			try {
				if (StringUtils.parseBoolean(parameters[0], false)) {
					return "true";
				}
			} catch (Exception ex) {
				return "false";
			}
			
			return "false";
		}
	}
}
