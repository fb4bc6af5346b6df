/*
 * Converts between calendar fields and long millisecond counts from 1970-01-01 00:00, limited to
 * MIN..MAX, and between those counts and text. Month and day are 0-based throughout. SectionDate
 * and SectionTime do the validation and the field arithmetic, while this class adds parsing,
 * formatting, month-day comparison, weekdays and time-zone shifts. The read helpers share a cursor
 * convention: readDec1234 peeks at up to four digits without moving, and readDecAfter or
 * readDecChar then moves the index past them.
 */
package java.util;

public final class Datime {

    private Datime() {}

    /**
     * 是否是闰年, year 最小值为 1582
     */
    public static boolean isLeapYearMore(int year) {
        if (year < 1582) throw new IllegalArgumentException("year must >= 1582");
        // Applies the full Gregorian rule, unlike SectionDate.isLeapYear, which only tests
        // divisibility by 4; both agree on 1901–2099 because 2000 is divisible by 400.
        return (year & 3) == 0 && (year % 100 != 0 || year % 400 == 0);
    }

    /**
     * month and day are 0-based.
     */
    public static long getDate(int year, int month, int day, boolean change0229To0228Noleap) {
        // With the flag set, an invalid Feb 29 (month 1, day 28) becomes day 27; e.g. 2001, 1, 28,
        // true yields Feb 28, 2001, while false throws.
        day = SectionDate.checkSdate(year, month, day, change0229To0228Noleap);
        return SectionDate.getDate(year, month, day);
    }

    public static long getDate(int year, long dateMd, boolean change0229To0228IfNotLeap) {
        SectionDate s = new SectionDate(dateMd);
        return getDate(year, s.getMonth(), s.getDay(), change0229To0228IfNotLeap);
    }
    /**
     * Anchors the month and day in 2000, a leap year, so Feb 29 is accepted without the flag.
     */
    public static long getDateMd(int month, int day) {
        return getDate(YEAR_FOR_MD, month, day, false);
    }
    /**
     * Keeps only the month and day of any datime, re-anchored in 2000 at the start of that day.
     */
    public static long getDateMd(long date) {
        return getDate(YEAR_FOR_MD, date, false);
    }

    public static int compareDateMd(long date1, long date2, int year, boolean change0229To0228Noleap) {
        // The years of both inputs are discarded and their month-days re-anchored in year; with
        // the flag false, a Feb 29 throws when year is not leap. The result is in days.
        SectionDate s1 = new SectionDate(date1);
        s1 = new SectionDate(year, s1.getMonth(), s1.getDay(), change0229To0228Noleap);
        SectionDate s2 = new SectionDate(date2);
        s2 = new SectionDate(year, s2.getMonth(), s2.getDay(), change0229To0228Noleap);
        return (int) ((s1.getDate() - s2.getDate()) / SectionDate.PER_DAY);
    }
    public static int compareDateMdAfter(long date1, long date2, int year, boolean change0229To0228Noleap) {
        SectionDate s1 = new SectionDate(date1);
        s1 = new SectionDate(year, s1.getMonth(), s1.getDay(), change0229To0228Noleap);
        // The raw month-day of date2 is kept so it can be re-anchored in year + 1 below; with year
        // 2099 that path can throw.
        SectionDate s20 = new SectionDate(date2);
        SectionDate s2 = new SectionDate(year, s20.getMonth(), s20.getDay(), change0229To0228Noleap);
        date1 = s1.getDate();
        date2 = s2.getDate();
        if (date1 >= date2) return (int) ((date1 - date2) / SectionDate.PER_DAY);
        // date1 is before date2 in this year: compare with date2 of the next year
        s2 = new SectionDate(year + 1, s20.getMonth(), s20.getDay(), change0229To0228Noleap);
        return (int) ((date1 - s2.getDate()) / SectionDate.PER_DAY);
    }
    public static int getWeekday(long date, int zeroFor) {
        checkDatime(date); // date in MIN-MAX
        // Example: 1970-01-05 gives d = 4, and zeroFor = 1 gives (4 + 4 - 1) mod 7 = 0, so zeroFor
        // is the Sunday-based index of the weekday that maps to 0.
        int d = (int) Math2.divFloor(date, SectionDate.PER_DAY); // 1970-01-01 is 4
        return Math2.modFloor(d + 4 - zeroFor, 7);
    }
    public static String dateToString(long date) {
        return new SectionDate(date).toString();
    }
    public static String dateToStringMd(long date) {
        return new SectionDate(date).toStringMd();
    }
    public static int readDec(String v, int i, boolean isThrow) {
        // An index past the end counts as a non-digit, so callers can peek beyond the string
        // without a bounds error.
        if (i < v.length() && Math2.isGELE(v.charAt(i), '0', '9')) {
            return v.charAt(i) - '0';
        } else if (isThrow) {
            throw new IllegalArgumentException('"' + v + "\" at " + i);
        } else {
            return -1;
        }
    }
    /**
     * Only the first digit is required, and the value stops at the first non-digit and uses at
     * most four digits; e.g. "12-5" at 0 gives 12 and "20001" gives 2000. The cursor is not
     * advanced.
     */
    public static int readDec1234(String v, int i) {
        int a = readDec(v, i, true);
        int b = readDec(v, i + 1, false);
        int c = readDec(v, i + 2, false);
        int d = readDec(v, i + 3, false);
        return b >= 0 ? (c >= 0 ? (d >= 0 ? a * 1000 + b * 100 + c * 10 + d : a * 100 + b * 10 + c) : a * 10 + b) : a;
    }
    public static int readDec3(String v, int i) {
        // Exactly three digits are required, so ".5" fails instead of meaning 500 ms.
        return readDec(v, i, true) * 100 + readDec(v, i + 1, true) * 10 + readDec(v, i + 2, true);
    }
    public static int readDecAfter(String v, int i) {
        while (i < v.length() && Math2.isGELE(v.charAt(i), '0', '9')) i++;
        return i;
    }
    public static int readChar(String v, int i, char c) {
        // Unlike readDec, an index at the end of the string is not guarded here, so charAt throws
        // StringIndexOutOfBoundsException.
        if (v.charAt(i) != c) throw new IllegalArgumentException('"' + v + "\" at " + i);
        return i + 1;
    }
    public static int readDecChar(String v, int i, char c) {
        // Skips the digit run that readDec1234 just read, then requires separator c.
        return readChar(v, readDecAfter(v, i), c);
    }
    public static void readEnd(String v, int i) {
        if (v.length() != i) throw new IllegalArgumentException('"' + v + "\" at " + i);
    }
    public static long parseDate(String v, boolean change0229To0228Noleap) {
        // Expects year-month-day separated by '-', 1-based as printed, with nothing after the day.
        int y = readDec1234(v, 0);
        int i = readDecChar(v, 0, '-');
        int m = readDec1234(v, i);
        i = readDecChar(v, i, '-');
        int d = readDec1234(v, i);
        i = readDecAfter(v, i);
        readEnd(v, i);
        return getDate(y, m - 1, d - 1, change0229To0228Noleap);
    }
    public static long parseDateMd(String v) {
        // The first two fields are read before it is known whether a third follows, so on the
        // three-field path m holds the year and is ignored.
        int m = readDec1234(v, 0);
        int i = readDecChar(v, 0, '-');
        int d = readDec1234(v, i);
        i = readDecAfter(v, i);
        if (i == v.length()) {
            return getDateMd(m - 1, d - 1);
        }
        // year-month-day: the first field was the year
        i = readChar(v, i, '-');
        int dd = readDec1234(v, i);
        i = readDecAfter(v, i);
        readEnd(v, i);
        return getDateMd(d - 1, dd - 1);
    }

    /**
     * [0, PER_DAY)
     */
    public static int getTime(int hour, int minute, int second, int milliSec) {
        // Example: 1, 2, 3, 4 gives 3600000 + 120000 + 3000 + 4 = 3723004.
        SectionTime.checkStime(hour, minute, second, milliSec);
        return SectionTime.getTime(hour, minute, second, milliSec);
    }

    /**
     * HH:mm
     */
    public static String timeToStringHm(int time) {
        return new SectionTime(time).toStringHm();
    }
    public static String timeToString(int time) {
        return new SectionTime(time).toString();
    }
    public static String timeToStringHmsS(int time) {
        return new SectionTime(time).toStringHmsS();
    }
    public static int parseTime(String v, boolean sectionMaxIfOmitted) {
        // Omitted seconds and milliseconds default to 0, or to 59 and 999 when sectionMaxIfOmitted
        // is set, so "10:30" can stand for the last instant of that minute when it ends a range.
        int h = readDec1234(v, 0);
        int i = readDecChar(v, 0, ':');
        int m = readDec1234(v, i);
        i = readDecAfter(v, i);
        if (i == v.length()) {
            return getTime(h, m, sectionMaxIfOmitted ? 59 : 0, sectionMaxIfOmitted ? 999 : 0);
        }
        i = readChar(v, i, ':');
        int s = readDec1234(v, i);
        i = readDecAfter(v, i);
        if (i == v.length()) {
            return getTime(h, m, s, sectionMaxIfOmitted ? 999 : 0);
        }
        i = readChar(v, i, '.');
        // Milliseconds must be exactly three digits and must end the string.
        int S = readDec3(v, i);
        i += 3;
        readEnd(v, i);
        return getTime(h, m, s, S);
    }

    /**
     * @return the checked day
     */
    public static int checkDatime(int year, int month, int day, int hour, int minute, int second, int milliSec, boolean change0229To0228Noleap) {
        // May return 27 in place of 28 for Feb 29 in a non-leap year, so callers must use the
        // returned day.
        day = SectionDate.checkSdate(year, month, day, change0229To0228Noleap);
        SectionTime.checkStime(hour, minute, second, milliSec);
        return day;
    }
    public static void checkDatime(long datime) {
        // Rejects values outside MIN..MAX.
        if (Math2.isLG(datime, MIN, MAX)) throw new IllegalArgumentException("invalid datime " + datime);
    }
    public static long getDatime(int year, int month, int day, int hour, int minute, int second, int milliSec, boolean change0229To0228Noleap) {
        // The sum is not re-checked, but in-range fields keep it inside MIN..MAX, since the latest
        // date plus the latest time equals MAX.
        return getDate(year, month, day, change0229To0228Noleap) + getTime(hour, minute, second, milliSec);
    }
    public static long getDatime(long date, int time) {
        checkDatime(date);
        Time.checkTime(time);
        return Math2.blockFloor(date, SectionDate.PER_DAY) + time;
    }
    public static long dateOfDatime(long datime) {
        checkDatime(datime);
        return Math2.blockFloor(datime, SectionDate.PER_DAY);
    }
    public static int timeOfDatime(long datime) {
        checkDatime(datime);
        return (int) Math2.modFloor(datime, SectionDate.PER_DAY);
    }

    public static String datimeToStringHm(long datime) {
        // The date part is written into a builder sized for the whole output (16 chars for
        // "yyyy-MM-dd HH:mm"), and the time is then appended to the same builder.
        return new SectionTime(timeOfDatime(datime)).toStringHm(new SectionDate(datime).toString(new StringBuilder(16)).append(' ')).toString();
    }
    public static String datimeToString(long datime) {
        return new SectionTime(timeOfDatime(datime)).toString(new SectionDate(datime).toString(new StringBuilder(19)).append(' ')).toString();
    }
    public static String datimeToStringHmsS(long datime) {
        return new SectionTime(timeOfDatime(datime)).toStringHmsS(new SectionDate(datime).toString(new StringBuilder(23)).append(' ')).toString();
    }
    public static long parseDatime(String v, boolean change0229To0228Noleap, boolean sectionMaxIfOmitted) {
        int y = readDec1234(v, 0);
        int i = readDecChar(v, 0, '-');
        int M = readDec1234(v, i) - 1;
        i = readDecChar(v, i, '-');
        int d = readDec1234(v, i) - 1;
        i = readDecAfter(v, i);
        if (i == v.length()) {
            return getDatime(y, M, d, sectionMaxIfOmitted ? 23 : 0, sectionMaxIfOmitted ? 59 : 0, sectionMaxIfOmitted ? 59 : 0, sectionMaxIfOmitted ? 999 : 0, change0229To0228Noleap);
        }
        i = readChar(v, i, ' ');
        int h = readDec1234(v, i);
        i = readDecChar(v, i, ':');
        int m = readDec1234(v, i);
        i = readDecAfter(v, i);
        if (i == v.length()) {
            return getDatime(y, M, d, h, m, sectionMaxIfOmitted ? 59 : 0, sectionMaxIfOmitted ? 999 : 0, change0229To0228Noleap);
        }
        i = readChar(v, i, ':');
        int s = readDec1234(v, i);
        i = readDecAfter(v, i);
        if (i == v.length()) {
            return getDatime(y, M, d, h, m, s, sectionMaxIfOmitted ? 999 : 0, change0229To0228Noleap);
        }
        i = readChar(v, i, '.');
        int S = readDec3(v, i);
        i += 3;
        readEnd(v, i);
        return getDatime(y, M, d, h, m, s, S, change0229To0228Noleap);
    }

    // [1901-01-01 00:00:00.000, 2099-12-31 23:59:59.999]
    public static final int YEAR_MIN = 1901;
    public static final int YEAR_MAX = 2099;
    /**
     * MIN is 1901-01-01 00:00:00.000 in ms from 1970, a negative value.
     */
    public static final long MIN = new SectionDate(YEAR_MIN, 0, 0).getDate();
    public static final long MAX = new SectionDate(YEAR_MAX, 11, 30).getDate() + SectionDate.PER_DAY - 1; // +1 后日期是2100-01-01
    /**
     * Year used to anchor month-day values, as getDateMd does.
     */
    public static final int YEAR_FOR_MD = 2000;

    public static long convertTimeZone(long datime, int timeOffsetFrom, int timeOffsetTo, boolean keepMinMax) {
        // MIN and MAX act as open-ended bounds and pass through unshifted, because shifting them
        // would leave the range and throw.
        if (keepMinMax) {
            if (datime == MIN) return MIN;
            if (datime == MAX) return MAX;
        }
        Time.checkTime(Math.abs(timeOffsetFrom));
        Time.checkTime(Math.abs(timeOffsetTo));
        // Example: from 0 (GMT) to 28800000 (+08:00) adds eight hours; a result outside MIN..MAX
        // throws.
        datime -= timeOffsetFrom;
        datime += timeOffsetTo;
        checkDatime(datime);
        return datime;
    }
    public static long gmtToLocal(long datime) {
        // Raw offsets leave out daylight saving, so the shift is the same all year.
        return convertTimeZone(datime, TimeZone.getTimeZone("GMT").getRawOffset(), TimeZone.getDefault().getRawOffset(), true);
    }
    public static long localToGmt(long datime) {
        return convertTimeZone(datime, TimeZone.getDefault().getRawOffset(), TimeZone.getTimeZone("GMT").getRawOffset(), true);
    }

}
