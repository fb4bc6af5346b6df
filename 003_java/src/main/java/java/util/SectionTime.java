/*
 * Immutable time of day split into hour, minute, second and millisecond, convertible to and from
 * an int count of milliseconds since midnight, which Datime adds to a day's start. Validation is
 * split: checkStime guards the field constructor and Datime.getTime, and Time.checkTime guards
 * each int input. Ordering, equality and hashing all run through the fields from hour down to
 * millisecond. The text forms build on one another as HH:mm, HH:mm:ss and HH:mm:ss.SSS, each
 * appending to the same builder.
 */
package java.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * immutable.
 */
public final class SectionTime implements Comparable<SectionTime>, Serializable {

    public static final int PER_SECOND = 1000;
    public static final int PER_MINUTE = 60 * 1000;
    /**
     * Per-unit millisecond counts; the int time is divided by these to recover the fields.
     */
    public static final int PER_HOUR = 60 * 60 * 1000;
    private static final long serialVersionUID = -7003493890575239679L;

    public static void checkStime(int hour, int minute, int second, int milliSec) {
        if (Math2.isLG(hour, 0, 23) || Math2.isLG(minute, 0, 59)
                || Math2.isLG(second, 0, 59) || Math2.isLG(milliSec, 0, 999)) {
            throw new IllegalArgumentException("invalid time " + hour + ':' + minute + ':' + second + '.' + milliSec);
        }
    }
    private transient int hour;
    private transient int minute;
    private transient int second;
    private transient int milliSec;
    public SectionTime(int hour, int minute, int second, int milliSec) {
        checkStime(hour, minute, second, milliSec);
        this.hour = hour;
        this.minute = minute;
        this.second = second;
        this.milliSec = milliSec;
    }
    public SectionTime(int time) {
        Time.checkTime(time);
        // Example: 3723004 gives hour 1, minute 123004 / 60000 = 2, second 3004 / 1000 = 3 and
        // millisecond 4.
        this.hour = time / PER_HOUR;
        this.minute = (time % PER_HOUR) / PER_MINUTE;
        this.second = (time % PER_MINUTE) / PER_SECOND;
        this.milliSec = time % PER_SECOND;
    }

    public int getHour() {
        return hour;
    }
    public int getMinute() {
        return minute;
    }
    public int getSecond() {
        return second;
    }
    public int getMilliSec() {
        return milliSec;
    }
    public int getTime() {
        return getTime(hour, minute, second, milliSec);
    }
    static int getTime(int hour, int minute, int second, int milliSec) {
        // Inverse of the int constructor; the fields are taken as already checked, which callers
        // here ensure through checkStime or the constructors.
        return hour * PER_HOUR + minute * PER_MINUTE + second * PER_SECOND + milliSec;
    }
    public static int getHour(int time) {
        // These static forms extract one field without building an instance.
        Time.checkTime(time);
        return time / PER_HOUR;
    }
    public static int getMinute(int time) {
        Time.checkTime(time);
        return (time % PER_HOUR) / PER_MINUTE;
    }
    public static int getSecond(int time) {
        Time.checkTime(time);
        return (time % PER_MINUTE) / PER_SECOND;
    }
    public static int getMilliSec(int time) {
        Time.checkTime(time);
        return time % PER_SECOND;
    }

    public boolean before(SectionTime v) {
        return this.hour < v.hour || (this.hour == v.hour && (this.minute < v.minute
                || (this.minute == v.minute && (this.second < v.second
                || (this.second == v.second && this.milliSec < v.milliSec)))));
    }
    public boolean after(SectionTime v) {
        return this.hour > v.hour || (this.hour == v.hour && (this.minute > v.minute
                || (this.minute == v.minute && (this.second > v.second
                || (this.second == v.second && this.milliSec > v.milliSec)))));

    }

    @Override
    public boolean equals(Object v) {
        if (!(v instanceof SectionTime)) return false;
        SectionTime s = (SectionTime) v;
        return this.hour == s.hour && this.minute == s.minute && this.second == s.second && this.milliSec == s.milliSec;
    }
    @Override
    public int compareTo(SectionTime v) {
        return this.hour < v.hour ? -1 : (this.hour > v.hour ? 1
                : (this.minute < v.minute ? -1 : (this.minute > v.minute ? 1
                : (this.second < v.second ? -1 : (this.second > v.second ? 1
                : (this.milliSec < v.milliSec ? -1 : (this.milliSec > v.milliSec ? 1 : 0)))))));
    }
    @Override
    public int hashCode() {
        // Milliseconds need 10 bits (up to 999) and seconds and minutes 6 bits each (up to 59), so
        // the shifts keep the fields apart and distinct times hash differently.
        return (this.hour << 22) | (this.minute << 16) | (this.second << 10) | this.milliSec;
    }

    public <B extends AbstractStringBuilder> B toStringHm(B b) {
        b.append((char)(this.hour / 10 + '0')); b.append((char)(this.hour % 10 + '0'));
        b.append(':');
        b.append((char)(this.minute / 10 + '0')); b.append((char)(this.minute % 10 + '0'));
        return b;
    }
    public String toStringHm() {
        return toStringHm(new StringBuilder(5)).toString();
    }

    public <B extends AbstractStringBuilder> B toString(B b) {
        // Appends ":ss" after the HH:mm form, giving eight characters.
        toStringHm(b).append(':');
        b.append((char)(this.second / 10 + '0')).append((char)(this.second % 10 + '0'));
        return b;
    }

    @Override
    public String toString() {
        return toString(new StringBuilder(8)).toString();
    }

    public <B extends AbstractStringBuilder> B toStringHmsS(B b) {
        toString(b).append('.');
        // Milliseconds always print as three digits, e.g. 5 becomes 005.
        b.append((char)(this.milliSec / 100 + '0')).append((char)(this.milliSec % 100 / 10 + '0')).append((char)(this.milliSec % 10 + '0'));
        return b;
    }
    public String toStringHmsS() {
        return toStringHmsS(new StringBuilder(12)).toString();
    }
    public static SectionTime parseTime(String v, boolean sectionMaxIfOmitted) {
        // Parses through Datime into an int, then splits that back into fields.
        return new SectionTime(Datime.parseTime(v, sectionMaxIfOmitted));
    }

    private void writeObject(ObjectOutputStream s) throws IOException {
        // Five bytes in all: milliseconds need a short, since 999 exceeds a byte.
        s.writeByte(this.hour);
        s.writeByte(this.minute);
        s.writeByte(this.second);
        s.writeShort(this.milliSec);
    }
    private void readObject(ObjectInputStream s) throws IOException {
        this.hour = s.readByte();
        this.minute = s.readByte();
        this.second = s.readByte();
        this.milliSec = s.readShort();
    }
}
