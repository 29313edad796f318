/*
 * Kinds of parsed literal text that Literal.getObject converts to typed values.
 */
package PrivoRa;

public enum LiteralType {
	STRING, NUMBER, BOOLEAN, DATETIME
}
