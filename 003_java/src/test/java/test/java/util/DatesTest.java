/*
 * Tests the project's java.util Date, Date2, Time and Time2. It covers GMT text with milliseconds,
 * range checks against Datime.MIN, Datime.MAX and the day length, ordering, equality and hashing.
 * It also covers clone and serialization, the deprecated calendar fields, and Date.parse,
 * including on two threads at once.
 */
package test.java.util;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Instant;
import java.util.*;
import org.junit.jupiter.api.Test;

@SuppressWarnings("deprecation")
class DatesTest {
    /**
     * T carries 7 ms, so text forms have to show milliseconds to match.
     */
    static final long T = Instant.parse("2001-02-03T04:05:06.007Z").toEpochMilli();

    @Test
    void patchedDateIsTheProjects() {
        Date d = new Date(T);
        assertEquals("2001-02-03 04:05:06.007", d.toString());
        // The month of getSdate is zero-based, so February is 1.
        assertEquals(1, d.getSdate().getMonth());
    }

    @Test
    void rangeChecks() {
        // Date2 accepts exactly Datime.MIN and rejects anything outside MIN to MAX.
        assertEquals(Datime.MIN, new Date2(Datime.MIN).getDatime());
        assertThrows(IllegalArgumentException.class, () -> new Date2(Datime.MIN - 1));
        assertThrows(IllegalArgumentException.class, () -> new Date2(Datime.MAX + 1));
        assertThrows(IllegalArgumentException.class, () -> new Time(-1));
        // Time values lie in [0, PER_DAY); a failed setTime leaves the old value in place.
        assertThrows(IllegalArgumentException.class, () -> new Time2(Time.PER_DAY));
        Time t = new Time(Time.MAX);
        assertThrows(IllegalArgumentException.class, () -> t.setTime(Time.PER_DAY));
        assertEquals(Time.MAX, t.getTime());
    }

    @Test
    void orderEqualityAndHash() {
        // Unlike Date2, Date accepts Long.MIN_VALUE and still orders it correctly.
        Date a = new Date(Long.MIN_VALUE), b = new Date(1);
        assertTrue(a.before(b) && b.after(a) && !a.after(b));
        assertEquals(-1, a.compareTo(b));
        assertEquals(1, b.compareTo(a));
        assertEquals(0, new Date(T).compareTo(new Date(T)));
        assertEquals(new Date(T), new Date(T));
        // A Date and a Date2 of the same time are unequal, even though their hash codes match.
        assertNotEquals(new Date(T), new Date2(T));
        // The hash of 0x100000001 is 0; its high and low 32-bit halves are equal.
        assertEquals(0, new Date(0x100000001L).hashCode());
        Date2 c = new Date2(T), e = new Date2(T + 1);
        assertTrue(c.before(e) && e.after(c) && c.compareTo(e) < 0 && e.compareTo(c) > 0);
        assertEquals(new Date2(T), c);
        assertEquals(new Date(T).hashCode(), c.hashCode());
        Time f = new Time(3600000), g = new Time(7200000);
        assertTrue(f.before(g) && g.after(f) && f.compareTo(g) < 0 && g.compareTo(f) > 0);
        assertEquals(f, new Time(3600000));
        assertEquals(f.hashCode(), new Time(3600000).hashCode());
        Time2 h = new Time2(1), i = new Time2(2);
        assertTrue(h.before(i) && i.after(h) && h.compareTo(i) < 0 && i.compareTo(h) > 0);
        assertEquals(h, new Time2(1));
        // A Time2 and a Time with the same value are not equal.
        assertNotEquals(h, new Time(1));
    }

    @Test
    void textFollowsSetTime() {
        Date d = new Date(T);
        assertEquals("2001-02-03", d.getSdate().toString());
        // The text form follows a later setTime.
        d.setTime(0);
        assertEquals("1970-01-01 00:00:00.000", d.toString());
        assertEquals("2001-02-03 04:05:06.007", new Date2(T).toString());
        Time t = new Time(3723004);
        assertEquals("01:02:03", t.toString());
        // toString(StringBuilder) adds the milliseconds that toString leaves out: 3723004 ms is 1
        // h 2 min 3 s 4 ms.
        assertEquals("01:02:03.004", t.toString(new StringBuilder()).toString());
        t.setTime(Time.MAX);
        assertEquals("23:59:59", t.toString());
        assertEquals("23:59:59.999", new Time2(Time.MAX).toString(new StringBuilder()).toString());
    }

    @Test
    void cloneAndSerialization() throws Exception {
        Date d = new Date(T);
        // Text is built before cloning and serializing, and the copies must still behave on their
        // own.
        d.toString();
        Date c = (Date) d.clone();
        // Changing the clone leaves the original's time unchanged.
        c.setTime(0);
        assertEquals(T, d.getTime());
        Time t = new Time(5);
        assertEquals(t, t.clone());
        assertNotSame(t, t.clone());
        assertEquals("2001-02-03 04:05:06.007", Ser.copy(d).toString());
        Date2 d2 = new Date2(T);
        d2.toString();
        assertEquals(d2, Ser.copy(d2));
        assertEquals("2001-02-03 04:05:06.007", Ser.copy(d2).toString());
        assertEquals("01:02:03", Ser.copy(new Time(3723004)).toString());
        assertEquals(new Time2(3723004), Ser.copy(new Time2(3723004)));
    }

    @Test
    void deprecatedCalendarFields() {
        // Year 101 and month 1 mean February 2001; the field constructor gives T without its 7 ms.
        Date d = new Date(101, 1, 3, 4, 5, 6);
        assertEquals(T - 7, d.getTime());
        assertEquals(101, d.getYear());
        assertEquals(1, d.getMonth());
        assertEquals(3, d.getDate());
        assertEquals(4, d.getHours());
        assertEquals(5, d.getMinutes());
        assertEquals(6, d.getSeconds());
        // Without seconds the result is 6000 ms less; without a time it is 14706000 ms (4:05:06)
        // less.
        assertEquals(T - 7 - 6000, new Date(101, 1, 3, 4, 5).getTime());
        assertEquals(T - 7 - 14706000, new Date(101, 1, 3).getTime());
        // Feb 29 of 2001 and month 12 are rejected, not rolled over.
        assertThrows(IllegalArgumentException.class, () -> new Date(101, 1, 29));
        assertThrows(IllegalArgumentException.class, () -> new Date(101, 12, 1));
    }

    @Test
    void parse() {
        assertEquals(Instant.parse("2001-02-03T12:05:06Z").toEpochMilli(), Date.parse("Sat, 3 Feb 2001 12:05:06 GMT"));
        // The GMT+0530 offset is subtracted: 13:35 local is 08:05 UTC.
        assertEquals(Instant.parse("2001-02-03T08:05:06Z").toEpochMilli(), Date.parse("Sat, 3 Feb 2001 13:35:06 GMT+0530"));
        // 12:30 at +0530 is 07:00 UTC on a leap day.
        assertEquals(Instant.parse("2024-02-29T07:00:00Z").toEpochMilli(), Date.parse("Thu, 29 Feb 2024 12:30:00 +0530"));
        assertThrows(IllegalArgumentException.class, () -> Date.parse("2001-02-03"));
        long[] wrong = new long[1];
        // Each loop parses 2000 times, alternating the first and third texts above and counting
        // wrong results and exceptions. 981201906000 and 1709190000000 are their expected epoch
        // milliseconds.
        Runnable many = () -> {
            for (int i = 0; i < 2000; i++) try {
                if (Date.parse(i % 2 == 0 ? "Sat, 3 Feb 2001 12:05:06 GMT" : "Thu, 29 Feb 2024 12:30:00 +0530") != (i % 2 == 0 ? 981201906000L : 1709190000000L)) wrong[0]++;
            } catch (RuntimeException e) { wrong[0]++; }
        };
        Thread other = new Thread(many);
        other.start();
        // The test thread runs the same loop while the other thread does, so the two parse at the
        // same time.
        many.run();
        assertDoesNotThrow(() -> other.join());
        assertEquals(0, wrong[0], "parses on two threads at once");
    }
}
