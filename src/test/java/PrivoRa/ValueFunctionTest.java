/*
 * Calls ValueFunction implementations directly, giving an array of values and an array of
 * parameters and checking the string each returns. The cases cover the lookup, conversion, minimum
 * and currency formatting functions, including their handling of missing, unparseable or null
 * input.
 */
package PrivoRa;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ValueFunctionTest {
	@Test
	void indexOfFindsTheFirstExactEntryOneBased() throws Exception {
		IndexOfFunction2 f = new IndexOfFunction2();
		// The index is 1-based and needs an exact, case-sensitive match, so "A" finds nothing and
		// gives -1; with no parameter, a ServiceException with the class name as its code is
		// thrown.
		assertEquals("2", f.evaluate(new String[] { "a", "b" }, new String[] { "b" }));
		assertEquals("-1", f.evaluate(new String[] { "a", null }, new String[] { "A" }));
		ServiceException e = assertThrows(ServiceException.class, () -> f.evaluate(new String[] { "a" }, new String[0]));
		assertEquals("IndexOfFunction2", e.getCode());
	}

	@Test
	void toBooleanNeedsBothTheValueAndTheParameterTrue() throws Exception {
		ValueFunction f = new ToBooleanFunction();
		// The value must be "true"; the parameter "yes" is accepted but "false" is not, empty
		// values give false, and null parameters are an error.
		assertEquals("true", f.evaluate(new String[] { "true" }, new String[] { "yes" }));
		assertEquals("false", f.evaluate(new String[] { "true" }, new String[] { "false" }));
		assertEquals("false", f.evaluate(new String[] { "maybe" }, new String[] { "true" }));
		assertEquals("false", f.evaluate(new String[0], new String[] { "true" }));
		ServiceException e = assertThrows(ServiceException.class, () -> f.evaluate(new String[] { "true" }, null));
		assertEquals("You must provide one parameter.", e.getMessage());
	}

	@Test
	void minCountsUnparseableValuesAsZero() throws Exception {
		ValueFunction f = new MinFunction();
		// The minimum is printed without trailing zeros, so -2.50 gives -2.5; an unparseable "x"
		// counts as 0, so it wins over 3, and no values also give 0.
		assertEquals("1.5", f.evaluate(new String[] { "3", "1.5", "7" }, new String[0]));
		assertEquals("-2.5", f.evaluate(new String[] { "-2.50", "4" }, new String[0]));
		assertEquals("0", f.evaluate(new String[] { "3", "x" }, new String[0]));
		assertEquals("0", f.evaluate(new String[0], new String[0]));
	}

	@Test
	void currencyFormatsInUsDollarsWithTheGivenDigits() throws Exception {
		ValueFunction f = new CurrencyFormatFunction();
		// By default 2 digits are shown; a parameter sets the number of digits and rounds, so
		// 1234.567 gives $1,235, and the minus sign goes before the $.
		assertEquals("$1,234.50", f.evaluate(new String[] { "1234.5" }, null));
		assertEquals("$1,235", f.evaluate(new String[] { "1234.567" }, new String[] { "0" }));
		assertEquals("-$3.142", f.evaluate(new String[] { "-3.14159" }, new String[] { "3" }));
		// A non-numeric digit count falls back to 2, and a non-numeric value is formatted as 0.
		assertEquals("$2.50", f.evaluate(new String[] { "2.5" }, new String[] { "x" }));
		assertEquals("$0.00", f.evaluate(new String[] { "abc" }, null));
	}
}
