package PrivoRa;

/**
 * Matches to a range of dates which represent the current week.
 */
class RelativeWeekRange extends DateRangeBase {
    /**
     * Create a new instance of the RelativeWeekRange class.
     *
     * @param context DateToRangeConverter that contains this range converter.
     */
    public RelativeWeekRange(DateToRangeConverter context) {
        super(context);
    }

    @Override
    public String getName() {
        return "THIS_WEEK";
    }

    @Override
    public Literal getStart() {
        DateTime dateTime = new DateTime();

        // Steps back getDayOfWeek() days, then truncates to midnight. If getDayOfWeek() gives 3,
        // the start is 3 days back at 00:00.
        dateTime.addDays(-1 * dateTime.getDayOfWeek());
        dateTime = new DateTime(dateTime.getYear(), dateTime.getMonth(),
            dateTime.getDay(), 0, 0, 0);

        return new Literal(LiteralType.DATETIME, owner.getFormatter().format(
            dateTime));
    }

    @Override
    public Literal getEnd() {
        DateTime dateTime = new DateTime();

        // Steps forward 7 minus the day-of-week. With day 3, the end is 4 days ahead at 00:00, so
        // start to end always spans seven days.
        dateTime.addDays(7 - dateTime.getDayOfWeek());
        dateTime = new DateTime(dateTime.getYear(), dateTime.getMonth(),
            dateTime.getDay(), 0, 0, 0);

        return new Literal(LiteralType.DATETIME, owner.getFormatter().format(
            dateTime));
    }
}
