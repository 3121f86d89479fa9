package app;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * The time of a commit or release, to the tenth of a second, in the local time zone. Its text is
 * "yyyy-MM-dd HH.mm.ss.t", so the seven numbers read back with Commit.parse's separators.
 */
public final class Timestamp implements Comparable<Timestamp> {
    private final int year, month, day, hour, minute, second, tenth;

    /** Now. */
    public Timestamp() {
        // The calendar is in the default time zone, so this is local time.
        this(new GregorianCalendar());
    }

    /** Year, month (1 to 12), day, hour, minute, second and tenth of a second. */
    public Timestamp(int[] fields) {
        // The fields are not checked. An array shorter than seven throws, and month is 1-based.
        this.year = fields[0];
        this.month = fields[1];
        this.day = fields[2];
        this.hour = fields[3];
        this.minute = fields[4];
        this.second = fields[5];
        this.tenth = fields[6];
    }

    private Timestamp(Calendar calendar) {
        // Calendar months start at 0, hence the +1. 750 ms gives tenth 7.
        this(new int[]{calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND),
                calendar.get(Calendar.MILLISECOND) / 100});
    }

    public Date toDate() {
        // month - 1 converts back to Calendar's 0-based months. tenth 7 gives 700 ms.
        Calendar calendar = new GregorianCalendar(year, month - 1, day, hour, minute, second);
        calendar.set(Calendar.MILLISECOND, tenth * 100);
        return calendar.getTime();
    }

    public boolean isSameDay(Timestamp other) {
        return year == other.year && month == other.month && day == other.day;
    }

    /** True when this is the day before other. */
    public boolean isPreviousDay(Timestamp other) {
        // The calendar handles month and year turns: the first of a month steps back to the last
        // day of the one before.
        Calendar calendar = new GregorianCalendar(other.year, other.month - 1, other.day);
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        return isSameDay(new Timestamp(calendar));
    }

    public boolean isSameMonth(Timestamp other) {
        return year == other.year && month == other.month;
    }

    @Override
    public String toString() {
        // The year is padded to four digits and the tenth is one digit from 0 to 9.
        return String.format("%04d-%02d-%02d %02d.%02d.%02d.%d", year, month, day, hour, minute, second, tenth);
    }

    /** Earlier first; the zero-padded text sorts in time order. */
    @Override
    public int compareTo(Timestamp other) {
        // Text order matches time order only while years have four digits and tenths one.
        return toString().compareTo(other.toString());
    }

    @Override
    public boolean equals(Object obj) {
        // Equality by text agrees with compareTo and hashCode.
        return obj instanceof Timestamp && toString().equals(obj.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
