package PrivoRa;

import java.sql.Types;

/**
 * <code>TimeFromPartsFunction</code> computes a time based on its component parts and returns it.
 */
public class TimeFromPartsFunction extends ScalarFunction {
  /**
   * Creates a new instance of <code>TimeFromPartsFunction</code>.
   */
  public TimeFromPartsFunction() {
    super("TIMEFROMPARTS", Types.TIME, 5, 5);
  }

  /**
   * Executes this function using the context and parameters provided.
   *
   * @param context The execution context.
   * @param parms The function parameter values.
   *
   * @return The function's resulting value of this function.
   */
  @Override
  public Object evaluate(EvaluationContext context, Object[] parms) throws Exception {
    checkArguments(parms);
    // extract parameters
    int hours;
    int minutes;
    int seconds;
    int fraction;
    int precision;
    try {
      // Each part is converted separately so a failure names the part that was invalid. A value
      // that converts to nothing falls back to 0.
      hours = converter.asInt(parms[0], 0);
    } catch (Exception e) {
      throw ServiceErrors.create("Function",ServiceErrors.localize("Hour is not a valid value."));
    }
    try {
      minutes = converter.asInt(parms[1], 0);
    } catch (Exception e) {
      throw ServiceErrors.create("Function",ServiceErrors.localize("Minutes is not a valid value."));
    }
    try {
      seconds = converter.asInt(parms[2], 0);
    } catch (Exception e) {
      throw ServiceErrors.create("Function",ServiceErrors.localize("Seconds is not a valid value."));
    }
    try {
      fraction = converter.asInt(parms[3], 0);
    } catch (Exception e) {
      throw ServiceErrors.create("Function",ServiceErrors.localize("Fraction is not valid."));
    }
    try {
      precision = converter.asInt(parms[4], 0);
    } catch (Exception e) {
      throw ServiceErrors.create("Function",ServiceErrors.localize("Precision parameter is not valid."));
    }
    
    // ensure that fields are in range
    if (hours < 0 || hours > 23)
      throw ServiceErrors.create("Function",ServiceErrors.localize("Value of hour does not fall into the valid range."));
    if (minutes < 0 || minutes > 59)
      throw ServiceErrors.create("Function",ServiceErrors.localize("Value of minute does not fall into the valid range."));
    if (seconds < 0 || seconds > 59)
      throw ServiceErrors.create("Function",ServiceErrors.localize("Value of seconds does not fall into the valid range."));
    if (precision < 0 || precision > 7)
      throw ServiceErrors.create("Function",ServiceErrors.localize("Value of precision does not fall into the valid range."));
    
    // adjust fraction to the proper length
    String fractionAsString = fraction + "";
    if (precision > fractionAsString.length()) {
      int size = precision - fractionAsString.length();
      while (size > 0) {
        fractionAsString += "0";
        size--;
      }
    }
    else if (precision <= 0)
      fractionAsString = "";
    else
      fractionAsString = fractionAsString.substring(0,precision);
    int actualFraction = 0;
    if (!StringUtils.isEmpty(fractionAsString))
      actualFraction = Integer.parseInt(fractionAsString);
    
    // return time
    return new DateTime(1970,1,1,hours,minutes,seconds,actualFraction);
  }
}
