/*
 * Tests the static Datime helpers and the SectionDate and SectionTime field views. Datimes are
 * epoch milliseconds in GMT, from MIN (1901-01-01) to MAX (the last millisecond before 2100).
 * Times of day are milliseconds in [0, PER_DAY). Parsers take one flag that turns Feb 29 of a
 * non-leap year into Feb 28 and another that fills omitted sections up to their last millisecond.
 * Month and day are zero-based in field calls, and many cases are checked against java.time.
 */
package test.java.util;

import static java.util.Datime.*;
import static org.junit.jupiter.api.Assertions.*;

import java.time.*;
import java.util.*;
import org.junit.jupiter.api.Test;

class DatimeTest {
    /**
     * DAY is the day length in milliseconds; HOUR is 3600000 ms.
     */
    static final long DAY = SectionDate.PER_DAY, HOUR = 3600000;

    static long ms(String iso) {
        return Instant.parse(iso).toEpochMilli();
    }

    @Test
    void parseAndPrintDatime() {
        // With both flags false, the text must be a real date, and the time is taken as written.
        long t = parseDatime("2001-02-03 04:05:06.007", false, false);
        assertEquals(ms("2001-02-03T04:05:06.007Z"), t);
        assertEquals("2001-02-03 04:05:06.007", datimeToStringHmsS(t));
    }

    @Test
    void parseDateAndFeb29() {
        assertEquals(ms("2001-02-03T00:00:00Z"), parseDate("2001-02-03", false));
        assertEquals("2000-02-29", dateToString(parseDate("2000-02-29", false)));
        // With the flag true, Feb 29 of 2001 becomes Feb 28; getDate takes a zero-based month and
        // day, so 1, 28 means Feb 29.
        assertEquals("2001-02-28", dateToString(parseDate("2001-02-29", true)));
        assertEquals("2001-02-28", dateToString(getDate(2001, 1, 28, true)));
        assertThrows(IllegalArgumentException.class, () -> parseDate("2001-02-29", false));
        // These cases are invalid days and months, trailing text, a wrong separator, and years
        // 1900 and 2100, which lie outside the range.
        for (String s : new String[] {"2001-02-30", "2001-13-01", "2001-00-01", "2001-02-03x", "2001/02/03", "1900-01-01", "2100-01-01"})
            assertThrows(IllegalArgumentException.class, () -> parseDate(s, true), s);
    }

    @Test
    void parseDateMd() {
        // A month-day is held in leap year 2000, so Feb 29 exists; any year in the text is
        // ignored.
        long md = Datime.parseDateMd("02-29");
        assertEquals(ms("2000-02-29T00:00:00Z"), md);
        assertEquals(md, Datime.parseDateMd("2001-02-29"));
        assertEquals("02-29", dateToStringMd(md));
        // getDateMd(1, 2) is Feb 3 (zero-based); getDateMd of a datime drops the year and the
        // time.
        assertEquals(getDateMd(1, 2), getDateMd(ms("2001-02-03T04:05:06Z")));
        // Placing Feb 29 in 2001 with the flag gives Feb 28.
        assertEquals("2001-02-28", dateToString(getDate(2001, md, true)));
        assertThrows(IllegalArgumentException.class, () -> Datime.parseDateMd("02-30"));
        assertThrows(IllegalArgumentException.class, () -> Datime.parseDateMd("02-03-"));
    }

    @Test
    void parseTimeAndOmittedSections() {
        // Omitted seconds and milliseconds become 0, or 59 and 999 when filling.
        assertEquals(getTime(10, 30, 0, 0), parseTime("10:30", false));
        assertEquals(getTime(10, 30, 59, 999), parseTime("10:30", true));
        // When seconds are written, only the milliseconds are filled.
        assertEquals(getTime(10, 30, 15, 999), parseTime("10:30:15", true));
        // 3600000 + 120000 + 3000 + 4 = 3723004.
        assertEquals(3723004, parseTime("01:02:03.004", true));
        assertEquals("01:02", timeToStringHm(3723004));
        assertEquals("01:02:03", timeToString(3723004));
        assertEquals("01:02:03.004", timeToStringHmsS(3723004));
        // A fraction needs three digits; hour 24, minute 60 and a '-' separator are rejected.
        for (String s : new String[] {"10:30:15.5", "10:30:15.1234", "24:00", "10:60", "10-30"})
            assertThrows(IllegalArgumentException.class, () -> parseTime(s, false), s);
    }

    @Test
    void parseDatimeForms() {
        long d = ms("2001-02-28T00:00:00Z");
        // A date alone with filling gives the day's last millisecond, d + DAY - 1, after Feb 29
        // maps to Feb 28.
        assertEquals(d + DAY - 1, parseDatime("2001-02-29", true, true));
        assertEquals(d, parseDatime("2001-02-28", false, false));
        assertEquals(d + 10 * HOUR + 59999, parseDatime("2001-02-28 10:00", false, true));
        // 10:00:05 with filling is 5999 ms past 10:00.
        assertEquals(d + 10 * HOUR + 5999, parseDatime("2001-02-28 10:00:05", false, true));
        // The printers truncate: Hm drops the 5.999 s, and datimeToString drops the 999 ms.
        assertEquals("2001-02-28 10:00", datimeToStringHm(d + 10 * HOUR + 5999));
        assertEquals("2001-02-28 10:00:05", datimeToString(d + 10 * HOUR + 5999));
        // Feb 29 without the flag, a 'T' separator, and one or four fraction digits are all
        // rejected.
        for (String s : new String[] {"2001-02-29 10:00", "2001-02-28T10:00", "2001-02-28 10:00:05.1", "2001-02-28 10:00:05.1234"})
            assertThrows(IllegalArgumentException.class, () -> parseDatime(s, false, false), s);
    }

    @Test
    void weekdayMatchesJavaTime() {
        // A step of 92 days is 13 weeks plus one day, so the samples cycle through every weekday
        // on both sides of the epoch.
        for (long day = -3000; day < 3000; day += 7 * 13 + 1) {
            // java.time numbers Monday 1 to Sunday 7; % 7 makes Sunday 0.
            int sun0 = LocalDate.ofEpochDay(day).getDayOfWeek().getValue() % 7;
            // The second argument picks the first day of the week: 0 counts from Sunday and 1 from
            // Monday, a shift of 6 mod 7. Using both the last and the first millisecond of a day
            // gives that day's weekday.
            assertEquals(sun0, getWeekday(day * DAY + DAY - 1, 0));
            assertEquals((sun0 + 6) % 7, getWeekday(day * DAY, 1));
        }
        assertThrows(IllegalArgumentException.class, () -> getWeekday(MAX + 1, 0));
    }

    @Test
    void compareMonthDays() {
        // The years differ on purpose: compareDateMd compares only month and day, placed in 2001,
        // and jan1 also carries a 05:00 time.
        long jan1 = ms("1999-01-01T05:00:00Z"), feb1 = ms("2003-02-01T00:00:00Z"), mar1 = ms("2001-03-01T00:00:00Z");
        long feb29 = getDateMd(1, 28), feb28 = ms("2001-02-28T00:00:00Z");
        assertTrue(compareDateMd(jan1, feb1, 2001, false) < 0);
        assertTrue(compareDateMd(mar1, jan1, 2001, false) > 0);
        // Jan 1 of any year and at any time compares equal.
        assertEquals(0, compareDateMd(jan1, ms("2050-01-01T00:00:00Z"), 2001, false));
        // Feb 29 placed in 2001 needs the flag to become Feb 28; without it the call fails.
        assertEquals(0, compareDateMd(feb29, feb28, 2001, true));
        assertThrows(IllegalArgumentException.class, () -> compareDateMd(feb29, feb28, 2001, false));
        assertTrue(compareDateMdAfter(mar1, jan1, 2001, false) > 0);
        assertEquals(0, compareDateMdAfter(jan1, jan1, 2001, false));
        // For a first day earlier in the year, compareDateMdAfter returns less than compareDateMd
        // does, while equal days still give 0.
        assertTrue(compareDateMdAfter(jan1, mar1, 2001, false) < compareDateMd(jan1, mar1, 2001, false));
        assertThrows(IllegalArgumentException.class, () -> compareDateMdAfter(jan1, mar1, 2099, false));
    }

    @Test
    void timeZones() {
        long t = ms("2001-02-03T04:05:06Z");
        // The result shifts by the target offset minus the source offset, both in int
        // milliseconds: +8 h, then -5 h.
        assertEquals(t + 8 * HOUR, convertTimeZone(t, 0, (int) (8 * HOUR), false));
        assertEquals(t - 5 * HOUR, convertTimeZone(t, 0, (int) (-5 * HOUR), false));
        // Past MAX, the last flag true clamps the result to MAX and false throws; an offset of a
        // whole day is rejected.
        assertEquals(MAX, convertTimeZone(MAX, 0, (int) HOUR, true));
        assertThrows(IllegalArgumentException.class, () -> convertTimeZone(MAX, 0, (int) HOUR, false));
        assertThrows(IllegalArgumentException.class, () -> convertTimeZone(t, 0, (int) DAY, false));
        // The default zone is saved and restored in finally so that later tests keep it.
        TimeZone tz = TimeZone.getDefault();
        try {
            for (String id : new String[] {"Asia/Shanghai", "America/New_York"}) {
                TimeZone.setDefault(TimeZone.getTimeZone(id));
                long local = gmtToLocal(t);
                // In February neither zone is on daylight saving, so the raw offset is the whole
                // offset.
                assertEquals(t + TimeZone.getTimeZone(id).getRawOffset(), local, id);
                assertEquals(t, localToGmt(local));
                // MIN maps to MIN under both a positive and a negative offset.
                assertEquals(MIN, gmtToLocal(MIN));
            }
        } finally {
            TimeZone.setDefault(tz);
        }
    }

    @Test
    void rangeErrorsAndDayFloor() {
        assertEquals(ms("1901-01-01T00:00:00Z"), MIN);
        assertEquals(ms("2100-01-01T00:00:00Z") - 1, MAX);
        assertThrows(IllegalArgumentException.class, () -> checkDatime(MIN - 1));
        assertThrows(IllegalArgumentException.class, () -> dateOfDatime(MAX + 1));
        // Day and time floor for negative values: -1 ms lies in the previous day, starting at
        // -DAY, at time DAY - 1.
        assertEquals(-DAY, dateOfDatime(-1));
        assertEquals(DAY - 1, timeOfDatime(-1));
        // getDatime floors its date argument to the day, so -1 becomes -DAY, then adds the time 5;
        // a negative time fails.
        assertEquals(-DAY + 5, getDatime(-1, 5));
        assertThrows(IllegalArgumentException.class, () -> getDatime(0, -1));
        assertThrows(IllegalArgumentException.class, () -> getTime(0, 0, 60, 0));
        assertThrows(IllegalArgumentException.class, () -> checkDatime(2001, 0, 0, 0, 0, 0, 1000, false));
        // checkDatime returns the zero-based day, here clamped from Feb 29 to 27 by the flag; a
        // millisecond of 1000 fails.
        assertEquals(27, checkDatime(2001, 1, 28, 23, 59, 59, 999, true));
        // Gregorian leap rule: 1900 is not a leap year, 1600 and 2000 are, and years before 1582
        // are rejected.
        assertTrue(isLeapYearMore(2000) && !isLeapYearMore(1900) && isLeapYearMore(1600));
        assertThrows(IllegalArgumentException.class, () -> isLeapYearMore(1581));
    }

    @Test
    void sectionDateOver1901To2099() {
        // Walks every day of the range against java.time, building each SectionDate from the day's
        // last millisecond so the time is dropped.
        for (LocalDate d = LocalDate.of(1901, 1, 1); d.getYear() < 2100; d = d.plusDays(1)) {
            long t = d.toEpochDay() * DAY;
            SectionDate s = new SectionDate(t + DAY - 1);
            // getMonth and getDay are zero-based, so adding 101 (100 for the month, 1 for the day)
            // matches the one-based yyyymmdd.
            assertEquals(d.getYear() * 10000 + d.getMonthValue() * 100 + d.getDayOfMonth(), s.getYear() * 10000 + s.getMonth() * 100 + s.getDay() + 101, d::toString);
            // Building from fields gives the day's first millisecond.
            assertEquals(t, new SectionDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth() - 1).getDate());
        }
        for (int y = 1901; y < 2100; y++) {
            assertEquals(Year.isLeap(y), SectionDate.isLeapYear(y));
            assertEquals(Year.isLeap(y) ? 29 : 28, SectionDate.monthDayN(y, 1));
            // monthDayNBefore(y, 2) counts January plus February: 31 + 28 or 29.
            assertEquals(Year.isLeap(y) ? 60 : 59, SectionDate.monthDayNBefore(y, 2));
        }
    }

    @Test
    void sectionDateTextAndErrors() {
        SectionDate s = SectionDate.parseDate("2004-02-29", false);
        assertEquals("2004-02-29", s.toString());
        assertEquals("02-29", s.toStringMd());
        // The zero-based fields 1, 28 are Feb 29.
        assertEquals(new SectionDate(2004, 1, 28), s);
        assertEquals(27, new SectionDate(2001, 1, 28, true).getDay());
        assertTrue(s.before(new SectionDate(2004, 2, 0)) && s.compareTo(new SectionDate(2004, 1, 27)) > 0);
        // Each triple is a year, a zero-based month and a day. The flag is true except for 2001,
        // so 2001-02-29 fails without it, and 1900 fails on range even with it.
        int[][] bad = {{1900, 0, 0}, {2100, 0, 0}, {2001, 1, 28}, {2001, 12, 0}, {2001, 3, 30}, {2001, 0, -1}, {1900, 1, 28}};
        for (int[] b : bad)
            assertThrows(IllegalArgumentException.class, () -> new SectionDate(b[0], b[1], b[2], b[0] != 2001), Arrays.toString(b));
        assertThrows(IllegalArgumentException.class, () -> new SectionDate(MAX + 1));
        assertThrows(IllegalArgumentException.class, () -> SectionDate.isLeapYear(2100));
    }

    @Test
    void sectionTimeFieldsAndText() {
        // A step of 58823 ms (997 × 59) lands on many different combinations of hour, minute,
        // second and millisecond.
        for (int t = 0; t < Time.PER_DAY; t += 997 * 59) {
            SectionTime s = new SectionTime(t);
            assertEquals(LocalTime.ofNanoOfDay(t * 1000000L), LocalTime.of(s.getHour(), s.getMinute(), s.getSecond(), s.getMilliSec() * 1000000));
            assertEquals(t, s.getTime());
            assertEquals(s, new SectionTime(SectionTime.getHour(t), SectionTime.getMinute(t), SectionTime.getSecond(t), SectionTime.getMilliSec(t)));
        }
        // Filling 23:59 gives 23:59:59.999, which the three printers show as two, three or four
        // sections.
        SectionTime s = SectionTime.parseTime("23:59", true);
        assertEquals("23:59", s.toStringHm());
        assertEquals("23:59:59", s.toString());
        assertEquals("23:59:59.999", s.toStringHmsS());
        assertEquals("00:00:00.005", new SectionTime(5).toStringHmsS());
        // Ordering uses total milliseconds: 1:00:00.000 comes after 0:59:59.999.
        assertTrue(new SectionTime(0, 0, 0, 1).after(new SectionTime(0)) && new SectionTime(1, 0, 0, 0).compareTo(new SectionTime(0, 59, 59, 999)) > 0);
        assertThrows(IllegalArgumentException.class, () -> new SectionTime(24, 0, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> new SectionTime(0, 0, 0, 1000));
        assertThrows(IllegalArgumentException.class, () -> new SectionTime(Time.PER_DAY));
        assertThrows(IllegalArgumentException.class, () -> SectionTime.getHour(-1));
    }
}
