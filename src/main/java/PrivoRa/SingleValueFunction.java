package PrivoRa;

/**
 * A formatter that works on the first value of the block only.
 */
public abstract class SingleValueFunction implements ValueFunction {
	@Override
	public String evaluate(String[] values, String[] parameters) throws ServiceException {
		return applyToValue(values == null || values.length == 0 ? null : values[0],
				parameters == null ? new String[0] : parameters);
	}

	public abstract String applyToValue(String value, String[] parameters) throws ServiceException;
}
