/*
 * Tests java.sql Date, Time and Timestamp. It covers text parsing and printing, how a Timestamp
 * splits its time between milliseconds and nanos, and comparison with java.util.Date. It also
 * checks that values survive a round trip through Ser.copy. Expected values are in GMT: T is the
 * epoch milliseconds of 2001-02-03 04:05:06 UTC.
 */
package test.java.sql;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.Instant;
import org.junit.jupiter.api.Test;
import test.java.util.Ser;

@SuppressWarnings("deprecation")
class SqlDatesTest {
    static final long T = Instant.parse("2001-02-03T04:05:06Z").toEpochMilli();

    @Test
    void timestampTextRoundTrip() {
        assertEquals("2001-02-03 04:05:06.123456789", Timestamp.valueOf("2001-02-03 04:05:06.123456789").toString());
    }

    @Test
    void dateAndTimeText() {
        Date d = Date.valueOf("2001-02-03");
        // 14706000 is 4 h 5 min 6 s in milliseconds (14400000 + 300000 + 6000), so the parsed date
        // is midnight GMT of that day.
        assertEquals(T - 14706000, d.getTime());
        assertEquals("2001-02-03", d.toString());
        assertEquals("2001-02-03", new Date(T).toString());
        // The deprecated constructor takes the year minus 1900 and a zero-based month, so 101, 1,
        // 3 is 2001-02-03.
        assertEquals(d, new Date(101, 1, 3));
        Time t = Time.valueOf("04:05:06");
        assertEquals(14706000, t.getTime());
        assertEquals("04:05:06", t.toString());
        // Time prints only hours to seconds, so the 7 extra milliseconds and the date part of T do
        // not show.
        assertEquals("04:05:06", new Time(T + 7).toString());
        assertEquals(t, new Time(4, 5, 6));
        // Feb 29 of a non-leap year, trailing time text and hour 24 are all rejected.
        assertThrows(IllegalArgumentException.class, () -> Date.valueOf("2001-02-29"));
        assertThrows(IllegalArgumentException.class, () -> Date.valueOf("2001-02-03 04:05"));
        assertThrows(IllegalArgumentException.class, () -> Time.valueOf("24:00:00"));
    }

    @Test
    void timestampFractionDigits() {
        Timestamp a = Timestamp.valueOf("2001-02-03 04:05:06.123");
        assertEquals(T + 123, a.getTime());
        // With three fraction digits the fraction is whole milliseconds, so it shows in getTime,
        // and nanos hold the full fraction.
        assertEquals(123000000, a.getNanos());
        assertEquals("2001-02-03 04:05:06.123", a.toString());
        Timestamp b = Timestamp.valueOf("2001-02-03 04:05:06.123456");
        assertEquals(123456000, b.getNanos());
        assertEquals("2001-02-03 04:05:06.123456", b.toString());
        Timestamp c = Timestamp.valueOf("2001-02-03 04:05:06.000000789");
        // Digits below the millisecond live only in the nanos, so getTime stays exactly T.
        assertEquals(T, c.getTime());
        assertEquals("2001-02-03 04:05:06.000000789", c.toString());
        // Only 3, 6 or 9 fraction digits are accepted: two, four and ten digits fail, and so does
        // an invalid date.
        for (String s : new String[] {"2001-02-03 04:05:06.12", "2001-02-03 04:05:06.1234", "2001-02-03 04:05:06.1234567890", "2001-02-29 04:05:06.123"})
            assertThrows(IllegalArgumentException.class, () -> Timestamp.valueOf(s), s);
    }

    @Test
    void nanosKeepTheMilliseconds() {
        // Nanos carry the millisecond remainder: 1234 ms gives 234 ms, which is 234000000 ns, and
        // -1 ms floors to second -1 plus 999 ms.
        assertEquals(234000000, new Timestamp(1234).getNanos());
        assertEquals(999000000, new Timestamp(-1).getNanos());
        // The two-argument constructor needs nanos whose milliseconds match the millisecond part:
        // 1500 has 500 ms, so 500123456 fits and 400000000 does not.
        assertEquals(500123456, new Timestamp(1500, 500123456).getNanos());
        assertThrows(IllegalArgumentException.class, () -> new Timestamp(1500, 400000000));
        assertThrows(IllegalArgumentException.class, () -> new Timestamp(0, 1000000000));
        assertThrows(IllegalArgumentException.class, () -> new Timestamp(0, -1));
        Timestamp t = new Timestamp(5678);
        // setNanos replaces the millisecond part of the time, so 5678 becomes 5000 + 123 = 5123.
        t.setNanos(123456789);
        assertEquals(5123, t.getTime());
        assertThrows(IllegalArgumentException.class, () -> t.setNanos(1000000000));
        // 7000 has 0 ms, but nanos of 1000000 ask for 1 ms, so the call fails and t keeps its old
        // time and nanos.
        assertThrows(IllegalArgumentException.class, () -> t.setTime(7000, 1000000));
        assertEquals(5123, t.getTime());
        assertEquals(123456789, t.getNanos());
        t.setTime(7001, 1000005);
        assertEquals(1000005, t.getNanos());
        // The one-argument setTime resets nanos to the millisecond remainder, here 2 ms.
        t.setTime(2002);
        assertEquals(2000000, t.getNanos());
        // 7000008 ns add 7 ms to the time returned by getTime.
        assertEquals(T + 7, new Timestamp(101, 1, 3, 4, 5, 6, 7000008).getTime());
    }

    @Test
    void compareWithUtilDate() {
        java.util.Date d = new java.util.Date(1500);
        Timestamp t = new Timestamp(1500);
        // Equality with a java.util.Date holds in both directions when the nanos add nothing
        // beyond the milliseconds.
        assertTrue(t.equals(d) && d.equals(t));
        assertEquals(0, t.compareTo(d));
        Timestamp u = new Timestamp(1500, 500000001);
        assertFalse(u.equals(d));
        // u is one nanosecond past 500 ms, so it compares greater than, and unequal to, the Date
        // of the same millisecond.
        assertEquals(1, u.compareTo(d));
        assertEquals(-1, t.compareTo((java.util.Date) u));
        assertTrue(t.before(u) && u.after(t) && !t.equals(u) && !t.equals((Object) u));
        assertEquals(-1, new Timestamp(1499).compareTo(d));
        assertFalse(t.equals("1500"));
    }

    @Test
    void serialization() throws Exception {
        Timestamp t = Timestamp.valueOf("2001-02-03 04:05:06.123456789");
        // The round trip keeps all nine fraction digits.
        assertEquals(t, Ser.copy(t));
        assertEquals("2001-02-03 04:05:06.123456789", Ser.copy(t).toString());
        assertEquals("2001-02-03", Ser.copy(new Date(T)).toString());
        assertEquals("04:05:06", Ser.copy(new Time(T)).toString());
    }
}
