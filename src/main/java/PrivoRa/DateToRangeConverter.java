/*
 * Walks a WHERE tree, rebuilding each logical and NOT node around its converted children. An
 * equality whose right side names a registered range is replaced by two bound comparisons on the
 * same left side. Only the relative week range is registered. The Formatter is shared so ranges
 * can write their bounds the same way.
 */
package PrivoRa;

import java.util.ArrayList;
import java.util.List;

/** Turns col = THIS_WEEK (a name or a string) into col &gt;= start AND col &lt; end. */
public class DateToRangeConverter {
	/** Writes range bounds as yyyy-MM-dd HH:mm:ss. */
	static class Formatter {
		String format(DateTime d) {
			return d.format("yyyy-MM-dd HH:mm:ss");
		}
	}

	private final List<DateRangeBase> ranges = new ArrayList<DateRangeBase>();
	private final Formatter formatter = new Formatter();

	public DateToRangeConverter() {
		ranges.add(new RelativeWeekRange(this));
	}

	Formatter getFormatter() {
		return formatter;
	}

	/** The condition with each range comparison replaced; other nodes are kept. */
	public ExpressionNode convert(ExpressionNode where) {
		if (where instanceof LogicalNode) {
			LogicalNode l = (LogicalNode) where;
			return new LogicalNode(l.getOperator(), convert(l.getLeft()), convert(l.getRight()));
		}
		if (where instanceof NotNode) {
			return new NotNode(convert(((NotNode) where).getOperand()));
		}
		// Only EQUAL is matched, so != or IN against a range name stays unchanged.
		if (where instanceof PredicateNode && ((PredicateNode) where).getOperator() == ComparisonOperator.EQUAL) {
			PredicateNode p = (PredicateNode) where;
			ExpressionNode r = p.getRight();
			String name = null;
			// The name may be a bare column reference (THIS_WEEK) or a string ('this_week'); any
			// other right side leaves name null, which matches no range.
			if (r instanceof SelectItem && ((SelectItem) r).isColumn()) {
				name = ((SelectItem) r).getName();
			} else if (r instanceof Literal && ((Literal) r).getType() == LiteralType.STRING) {
				name = ((Literal) r).getText();
			}
			for (DateRangeBase range : ranges) {
				if (range.getName().equalsIgnoreCase(name)) {
					// For example, Created = THIS_WEEK becomes Created >= start AND Created < end,
					// with the same left node used in both predicates.
					return new LogicalNode(LogicalOperator.And, new PredicateNode(p.getLeft(), ComparisonOperator.BIGGER_EQUAL, range.getStart()),
							new PredicateNode(p.getLeft(), ComparisonOperator.SMALLER, range.getEnd()));
				}
			}
		}
		return where;
	}
}
