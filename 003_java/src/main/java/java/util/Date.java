/*
 * Holds a point in time as milliseconds since the epoch and builds date and time-of-day section
 * objects from it on demand. getSdate and getStime create their section on the first call and
 * reuse it afterwards. setTime discards both so they are rebuilt from the new value. Comparison,
 * equality and hashing use only the millisecond count, and serialization writes just that long, so
 * the transient sections start out null after reading.
 */
package java.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.concurrent.TimeUnit;

/**
 * a datime representation in milliseconds, which represents a block of time at 
 * a definite place on the epoch point of view.
 * <p>
 * Every {@linkplain Date} object can provides an {@linkplain #getSdate() 
 * sdate} part and a {@linkplain #getStime() stime} part.
 *
 */
public class Date implements Serializable, Cloneable, Comparable<Date>, Datimable<Date> {

    /**
     * Transient because writeObject and readObject store it by hand.
     */
    private transient long datime;
    
    /**
     * Stays null until getSdate is first called, and is reset to null by setTime.
     */
    private transient SectionDate sdate;
    
    /**
     * Stays null until getStime is first called, and is reset to null by setTime.
     */
    private transient SectionTime stime;
    
    private static final long serialVersionUID = 7523967970034938905L;

    /**
     * construct as "now".
     */
    public Date() {
        datime = System.currentTimeMillis();
    }
    
    /**
     * construct using milliseconds datime.
     * <p>
     * The {@linkplain #getSdate() sdate} and {@linkplain #getStime() stime} 
     * components of this {@linkplain Date} are generated on demand.
     *
     * @param datime_ milliseconds from January 1, 1970 00:00:00 GMT to now. A 
     * negative datime is the number of milliseconds from January 1, 1970 00:00:00 GMT 
     * to before.
     */
    public Date(long datime_) {
        this.datime = datime_;
    }
    
    /**
     * @return {@linkplain TimeUnit#MILLISECONDS}
     */
    @Override
    public TimeUnit getTimeUnit() {
        return TimeUnit.MILLISECONDS;
    }

    /**
     * getDatime.
     */
    @Override
    public long getDatime() {
        return datime;
    }

    /**
     * getDatime.
     */
    public long getTime() {
        return datime;
    }
    
    /**
     * One may change the sdate part of this datime by modifying the returned 
     * {@linkplain SectionDate sdate} object.
     */
    public SectionDate getSdate() {
        if (sdate == null)
            sdate = new SectionDate(datime);
        return sdate;
    }
    
    /**
     * One may change the stime part of this datime by modifying the returned 
     * {@linkplain SectionTime stime} object.
     */
    public SectionTime getStime() {
        if (stime == null)
            stime = new SectionTime(Datime.timeOfDatime(datime));
        return stime;
    }
    
    /**
     * Any modifications to the the {@linkplain #getSdate() sdate} or {@linkplain 
     * #getStime() stime} components of this {@linkplain Date} made before this 
     * method is called are invalidated.
     * 
     * @param v milliseconds from January 1, 1970 00:00:00 GMT to now. A 
     * negative datime is the number of milliseconds from January 1, 1970 00:00:00 GMT 
     * to before.
     */
    public void setTime(long v) {
        // Clears both cached sections before storing the new value, so the next getter call
        // rebuilds them from v.
        sdate = null;
        stime = null;
        datime = v;
    }
    
    /**
     * Test if the datime of this {@linkplain Date} object is before {@code 
     * (v's datime)}.
     */
    public boolean before(Date v) {
        return datime < v.datime;
    }
    
    /**
     * Test if the datime of this {@linkplain Date} object is after {@code 
     * (v's datime)}.
     */
    public boolean after(Date v) {
        return datime > v.datime;
    }
    
    @Override
    public boolean equals(Object v) {
        return v instanceof Date && datime == ((Date)v).datime;
    }
    
    @Override
    public int compareTo(Date v) {
        long a = datime;
        long b = v.datime;
        // Compares instead of subtracting, because a - b can overflow a long; for example,
        // Long.MIN_VALUE - 1 wraps to a positive value.
        return a < b ? -1 : a == b ? 0 : 1;
    }
    
    @Override
    public int hashCode() {
        long dt = datime;
        // Folds the high and low 32 bits together. For example, datime 0x100000001 gives 1 ^ 1 =
        // 0.
        return (int) dt ^ (int) (dt >> 32);
    }
    
    @Override
    public <B extends AbstractStringBuilder> B toString(B b) {
        // The date section comes first, then a single space, then the time section.
        getSdate().toString(b).append(' ');
        return getStime().toStringHmsS(b);
    }
    
    @Override
    public String toString() {
        return toString(new StringBuilder(23)).toString();
    }
    
    @Override
    public Object clone() {
        try {
            // This class implements Cloneable, so the catch branch is not reached by Object.clone.
            // The copy is shallow and shares any section objects already built.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    private void writeObject(ObjectOutputStream s) throws IOException {
        s.writeLong(datime);
    }
    
    private void readObject(ObjectInputStream s) throws IOException {
        // Only the count is restored. The transient sections are null, so they are rebuilt on
        // first use.
        datime = s.readLong();
    }

    // Deprecated methods
    
    @Deprecated
    public Date(int year, int month, int date) {
        this(year, month, date, 0, 0, 0);
    }
    
    @Deprecated
    public Date(int year, int month, int day, int hour, int minute) {
        this(year, month, day, hour, minute, 0);
    }
    
    @Deprecated
    public Date(int year, int month, int day, int hour, int minute, int second) {
        // Here the year counts from 1900 and the day is 1-based. Year 100 and day 15 become 2000
        // and day index 14, and the month is passed unchanged.
        this.datime = Datime.getDatime(year + 1900, month, day - 1, hour, minute, second, 0, false);
    }
    
    @Deprecated
    public static long parse(String s) {
        int z = s.lastIndexOf('+');
        if (z < 0) z = s.lastIndexOf('-');
        // After GMT, inserts a colon after the zone sign and two digits, so GMT-0500 becomes
        // GMT-05:00 before parsing; a bare offset such as +0530 is read as it is.
        if (z >= 3 && s.startsWith("GMT", z - 3)) s = s.substring(0, z + 3) + ':' + s.substring(z + 3);
        java.util.Date d;
        // The format keeps its calendar between calls, so one parse at a time uses it.
        synchronized (PARSE_DF) { d = PARSE_DF.parse(s, new ParsePosition(0)); }
        // The ParsePosition form of parse returns null on failure instead of throwing, so failure
        // is turned into IllegalArgumentException here.
        if (d == null) throw new IllegalArgumentException();
        return d.getTime();
    }
    private static final SimpleDateFormat PARSE_DF = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.ENGLISH);
    
    @Deprecated
    public int getYear() {
        // Reverses the constructor's offset, returning the year minus 1900.
        return getSdate().getYear() - 1900;
    }
    
    @Deprecated
    public int getMonth() {
        return getSdate().getMonth();
    }
    
    @Deprecated
    public int getDate() {
        // Converts the zero-based day index back to a 1-based day of the month.
        return getSdate().getDay() + 1;
    }
    
    @Deprecated
    public int getHours() {
        return getStime().getHour();
    }
    
    @Deprecated
    public int getMinutes() {
        return getStime().getMinute();
    }
    
    @Deprecated
    public int getSeconds() {
        return getStime().getSecond();
    }
    
}
