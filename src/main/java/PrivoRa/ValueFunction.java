/*
 * One method turns text values and parameters into one result string.
 */
package PrivoRa;

/**
 * A formatter over a block of text values, with text parameters.
 */
public interface ValueFunction {
	String evaluate(String[] values, String[] parameters) throws ServiceException;
}
