/*
 * Holds a point in time as epoch milliseconds, like Date, but the value is checked by
 * Datime.checkDatime in the constructor and has no setter. getSdate and getStime build their
 * section objects on first use and cache them. Ordering, equality and hashing use only the
 * millisecond count, and serialization writes just that long.
 */
package java.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.concurrent.TimeUnit;

/**
 * This is a class to substitute {@link Date}. 
 * <p>
 * Unlike {@linkplain Date}, the datime of a {@linkplain Date2} has no setter 
 * and is checked on construction.
 * 
 */
public class Date2 implements Comparable<Date2>, Serializable, Datimable<Date2> {

    private transient long datime;
    
    private transient SectionDate sdate;
    
    private transient SectionTime stime;
    
    private static final long serialVersionUID = 7523967970034938905L;

    /**
     * construct as "now".
     */
    public Date2() {
        // The current time also goes through the checking constructor.
        this(System.currentTimeMillis());
    }
    
    /**
     * construct using milliseconds datime.
     * <p>
     * The {@linkplain #getSdate() sdate} and {@linkplain #getStime() stime} 
     * components of this {@linkplain Date2} are generated on demand.
     *
     * @param datime_ milliseconds from January 1, 1970 00:00:00 GMT to now. A 
     * negative datime is the number of milliseconds from January 1, 1970 00:00:00 
     * GMT to before.
     */
    public Date2(long datime_) {
        // The check runs before the value is stored.
        Datime.checkDatime(datime_);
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
     * Test if the datime of this {@linkplain Date2} object is before {@code 
     * (v's datime)}.
     */
    public boolean before(Date2 v) {
        return datime < v.datime;
    }
    
    /**
     * Test if the datime of this {@linkplain Date2} object is after {@code 
     * (v's datime)}.
     */
    public boolean after(Date2 v) {
        return datime > v.datime;
    }
    
    @Override
    public boolean equals(Object v) {
        return v instanceof Date2 && datime == ((Date2)v).datime;
    }
    
    @Override
    public int compareTo(Date2 v) {
        // Compares instead of subtracting, which avoids long overflow.
        return datime < v.datime ? -1 : datime == v.datime ? 0 : 1;
    }
    
    @Override
    public int hashCode() {
        long dt = datime;
        // XORs the high and low 32 bits, the same fold Date uses.
        return (int) dt ^ (int) (dt >> 32);
    }
    
    @Override
    public <B extends AbstractStringBuilder> B toString(B b) {
        getSdate().toString(b).append(' ');
        return getStime().toStringHmsS(b);
    }
    
    @Override
    public String toString() {
        return toString(new StringBuilder(23)).toString();
    }
    
    private void writeObject(ObjectOutputStream s) throws IOException {
        s.writeLong(datime);
    }
    
    private void readObject(ObjectInputStream s) throws IOException {
        // Restores the count read from the stream. The transient sections start out null and are
        // rebuilt on first use.
        datime = s.readLong();
    }
    
}
