package PrivoRa;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ValueFunctionTest {
	@Test
	void indexOfFindsTheFirstExactEntryOneBased() throws Exception {
		IndexOfFunction2 f = new IndexOfFunction2();
		assertEquals("2", f.evaluate(new String[] { "a", "b" }, new String[] { "b" }));
		assertEquals("-1", f.evaluate(new String[] { "a", null }, new String[] { "A" }));
		ServiceException e = assertThrows(ServiceException.class, () -> f.evaluate(new String[] { "a" }, new String[0]));
		assertEquals("IndexOfFunction2", e.getCode());
	}
}
