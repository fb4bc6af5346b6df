/*
 * Immutable calendar date limited to 1901–2099, with 0-based month and day, convertible to and
 * from the long millisecond count that Datime uses. In that range every year divisible by 4 is
 * leap, so leap tests and the cumulative month tables need no century rule. The long constructor
 * and getDate are inverses: both count 365 days per year since 1970 plus one for each leap year
 * passed. The fields are transient and are serialized by hand as a short and two bytes.
 */
package java.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * immutable.
 */
public final class SectionDate implements Comparable<SectionDate>, Serializable {
    private static final long serialVersionUID = -7003493890575239679L;

    private static final int[] MONTH_DAYn        = {31,28,31,30,31,30,31,31,30,31,30,31};
    private static final int[] MONTH_DAYn_LEAP   = {31,29,31,30,31,30,31,31,30,31,30,31};
    /**
     * Days before each month; the entry for month m plus the day gives the 0-based day of the
     * year.
     */
    private static final int[] MONTH_DAYn_BEFORE      = {0,31,59,90,120,151,181,212,243,273,304,334};
    private static final int[] MONTH_DAYn_LEAP_BEFORE = {0,31,60,91,121,152,182,213,244,274,305,335};

    public static final int YEAR_MIN = 1901;
    public static final int YEAR_MAX = 2099;
    public static final long PER_DAY = 24 * 3600 * 1000L; // 86400000

    public static int monthDayN(int year, int month) {
        return (SectionDate.isLeapYear(year) ? MONTH_DAYn_LEAP : MONTH_DAYn)[month];
    }
    public static int monthDayNBefore(int year, int month) {
        return (SectionDate.isLeapYear(year) ? MONTH_DAYn_LEAP_BEFORE : MONTH_DAYn_BEFORE)[month];
    }
    public static boolean isLeapYear(int year) {
        checkYear(year);
        // Holds only because 2000 is the one century year in range and is divisible by 400.
        return (year & 3) == 0;
    }

    public static void checkYear(int year) {
        if (Math2.isLG(year, YEAR_MIN, YEAR_MAX)) throw new IllegalArgumentException("invalid year " + year);
    }
    public static int checkSdate(int year, int month, int day, boolean change0229To0228Noleap) {
        // The day must be below the month length, e.g. 0..27 for February 2001; the only rescue is
        // Feb 29 with the flag, which returns day 27 (Feb 28).
        if (Math2.isLG(year, YEAR_MIN, YEAR_MAX) || !Math2.isGELE(month, 0, 11) || !Math2.isGEL(day, 0, monthDayN(year, month))) {
            if (change0229To0228Noleap && month == 1 && day == 28 && !Math2.isLG(year, YEAR_MIN, YEAR_MAX)) return 27;
            throw new IllegalArgumentException("invalid date " + year + '-' + month + '-' + day);
        }
        return day;
    }
    private transient int year;
    private transient int month;
    private transient int day;
    public SectionDate(int year, int month, int day, boolean change0229To0228Noleap) {
        this.day = checkSdate(year, month, day, change0229To0228Noleap);
        this.year = year;
        this.month = month;
    }
    public SectionDate(int year, int month, int day) {
        this(year, month, day, false);
    }
    public SectionDate(long date) {
        Datime.checkDatime(date);
        int d = (int) Math2.divFloor(date, PER_DAY); // days since 1970-01-01
        // Subtracting one day per 1460 (four 365-day years), offset by 382, strips out leap days
        // so a plain division by 365 finds the year. Example: d = 1096 gives floor(1478 / 1460) =
        // 1 and (1096 - 1) / 365 = 3, so the year is 1973.
        int y = Math2.divFloor(d - Math2.divFloor(d + 382, 1460), 365) + 1970;
        // (y - 1969) >> 2 counts leap years from 1970 up to y - 1, and the arithmetic shift keeps
        // this right before 1970 too (-17 for 1901); for 1973 it is 1, which leaves day 0.
        d -= (y - 1970) * 365 + (y - 1969 >> 2); // day of the year
        int[] dm = ((y & 3) != 0) ? MONTH_DAYn_BEFORE : MONTH_DAYn_LEAP_BEFORE;
        int m;
        // Advances while the day of year reaches the next month's start, so December is the
        // fallback.
        for (m = 0; m < 11 && d >= dm[m + 1]; m++);
        this.year = y;
        this.month = m;
        this.day = d - dm[m];
    }

    public int getYear() {
        return year;
    }
    public int getMonth() {
        return month;
    }
    public int getDay() {
        return day;
    }
    public long getDate() {
        return getDate(year, month, day);
    }
    static long getDate(int year, int month, int day) {
        // Example: 1972-03-01 (month 2, day 0) is 2 * 365 + 0 + 60 + 0 = 790 days.
        return (
                (year - 1970) * 365 + (year - 1969 >> 2)
                + SectionDate.monthDayNBefore(year, month)
                + day) * PER_DAY;
    }

    public boolean before(SectionDate v) {
        return this.year < v.year || (this.year == v.year && (this.month < v.month || (this.month == v.month && this.day < v.day)));
    }
    public boolean after(SectionDate v) {
        return this.year > v.year || (this.year == v.year && (this.month > v.month || (this.month == v.month && this.day > v.day)));
    }

    @Override
    public boolean equals(Object v) {
        if (!(v instanceof SectionDate)) return false;
        SectionDate s = (SectionDate) v;
        return this.year == s.year && this.month == s.month && this.day == s.day;
    }
    @Override
    public int compareTo(SectionDate v) {
        return this.year < v.year ? -1 : (this.year > v.year ? 1
                : (this.month < v.month ? -1 : (this.month > v.month ? 1
                : (this.day < v.day ? -1 : (this.day > v.day ? 1 : 0)))));
    }
    @Override
    public int hashCode() {
        // Packs the fields into non-overlapping bits (day and month each fit in 8), so distinct
        // dates give distinct hashes.
        return (this.year << 16) | (this.month << 8) | this.day;
    }

    public <B extends AbstractStringBuilder> B toStringMd(B b) {
        // Adds 1 to print 1-based values, always as two digits.
        b.append((char)((this.month + 1) / 10 + '0')).append((char)((this.month + 1) % 10 + '0'));
        b.append('-');
        b.append((char)((this.day + 1) / 10 + '0')).append((char)((this.day + 1) % 10 + '0'));
        return b;
    }
    public String toStringMd() {
        return toStringMd(new StringBuilder(5)).toString();
    }

    public <B extends AbstractStringBuilder> B toString(B b) {
        // Years in range always have four digits, so no padding is added.
        b.append(this.year).append('-');
        return toStringMd(b);
    }
    @Override
    public String toString() {
        return toString(new StringBuilder(10)).toString();
    }
    public static SectionDate parseDate(String v, boolean change0229To0228Noleap) {
        return new SectionDate(Datime.parseDate(v, change0229To0228Noleap));
    }

    private void writeObject(ObjectOutputStream s) throws IOException {
        // Four bytes in all: the year fits a short, and month and day each fit a byte.
        s.writeShort(this.year);
        s.writeByte(this.month);
        s.writeByte(this.day);
    }
    private void readObject(ObjectInputStream s) throws IOException {
        this.year = s.readShort();
        this.month = s.readByte();
        this.day = s.readByte();
    }
}
