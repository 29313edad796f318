/*
 * Base for named date ranges; subclasses supply the name and bound literals and keep the converter
 * that created them.
 */
package PrivoRa;

/** A named relative date range, such as THIS_WEEK: its start (inclusive) and end (exclusive). */
abstract class DateRangeBase {
	protected final DateToRangeConverter owner;

	protected DateRangeBase(DateToRangeConverter owner) {
		this.owner = owner;
	}

	public abstract String getName();

	public abstract Literal getStart();

	public abstract Literal getEnd();
}
