package PrivoRa;

import java.text.NumberFormat;
import java.util.Locale;

public class CurrencyFormatFunction extends SingleValueFunction implements ValueFunction {

    /**
     * This function will return the value converted to a currency, formatted in US.
     * 
     * @param val the value to format.
     * @param args other arguments; the first one is the number of fraction digits.
     * @return the value converted to a currency, formatted in US.
     */
    @Override
    public String applyToValue( String val, String[] args ) throws ServiceException {
        // determine how many digits to use
        int fractionDigits = 2;
        if ( args != null && args.length > 0 ) {
            // An unparseable digit count falls back to 2.
            fractionDigits = StringUtils.toInt( args[0], fractionDigits );
        }

        // format the value
        double value = StringUtils.parseDouble( val, 0.00 );
        NumberFormat format = NumberFormat.getCurrencyInstance( Locale.US );
        // A negative count leaves the US currency default in place. Equal minimum and maximum
        // force padding, so 1234.5 with 2 digits gives $1,234.50 and an unparseable value gives
        // $0.00.
        if ( fractionDigits >= 0 ) {
            format.setMaximumFractionDigits( fractionDigits );
            format.setMinimumFractionDigits( fractionDigits );
        }
        return format.format( value );
    }
}
