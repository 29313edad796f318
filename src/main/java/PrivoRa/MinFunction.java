package PrivoRa;

public class MinFunction implements ValueFunction {

    /**
     * This function will find the smallest value within the given block of values.
     *
     * @param values items to find the min value.
     * @param args other arguments that may be needed.
     * @return the smallest value within the given block of values.
     */
    @Override
    public String evaluate(String[] values, String[] args) throws ServiceException {
        // Unparseable values count as 0, and an empty array returns 0 as well.
        double minVal = 0.00;
        for ( int i = 0; i < values.length; i++ ) {
            // Because a bad value becomes 0, it can become the minimum when every other value is
            // positive.
            double val = StringUtils.parseDouble( values[i], 0.00 );
            if ( i == 0 ) {
                minVal = val;
            } else {
                minVal = Math.min( minVal, val );
            }
        }
        return StringUtils.formatDouble( minVal );
    }
}
