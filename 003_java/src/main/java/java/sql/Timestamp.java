/*
 * Extends the millisecond datime with a full fractional second in nanoseconds. The millisecond
 * digits of that value are kept equal to the millisecond part of the datime. Constructors and
 * setters either check this agreement or derive one side from the other. valueOf parses text with
 * three, six or nine fraction digits, and toString appends the sub-millisecond digits after the
 * superclass text. Equality and ordering compare the datime first and nanoSec second.
 * Serialization adds this int after the superclass's long.
 */
package java.sql;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Datime;

/**
 * A datime with a nanosecond part.
 */
public class Timestamp extends java.util.Date implements Serializable {

    static final long serialVersionUID = 2745179027874758501L;

    /**
     * The {@link #nanoSec} field holds the fractional seconds portion of the
     * datime, in nanoseconds.
     */
    private transient int nanoSec;
    
    @Deprecated
    public Timestamp(int year, int month, int date, int hour, int minute, int second, int nanoSec) {
        super(year, month, date, hour, minute, second);
        // The superclass constructor leaves the millisecond part at zero. setNanos then adds n /
        // 1000000 milliseconds and stores the full nanosecond value.
        this.setNanos(nanoSec);
    }
    
    /**
     * Constructs a {@code Timestamp} object from a datime, taking the
     * fractional second portion from its milliseconds.
     *
     * @param datime milliseconds since January 1, 1970, 00:00:00 GMT.
     * @see java.util.Calendar
     * @see java.util.TimeZone
     */
    public Timestamp(long datime) {
        // The superclass constructor only stores the count. The overridden setTime then derives
        // nanoSec from it; for datime 1234, nanoSec becomes 234000000.
        super(datime);
        this.setTime(datime);
    }
    
    /**
     * Constructs a {@code Timestamp} object using a milliseconds datime value
     * and an integer nanoseconds value.
     * <p>
     * The milli-second part of both values must be the same.
     *
     * @param datime milliseconds since January 1, 1970, 00:00:00 GMT. A
     * negative number is the number of milliseconds before January 1, 1970, 00:00:00 GMT.
     * @param nanoSec_ the fractional seconds component in nanoseconds; must lie
     * between 0 and 999999999.
     */
    public Timestamp(long datime, int nanoSec_) {
        // Set milli-second part of datime component.
        super(datime);
        
        // Rejects any value that Math2.isLG reports outside 0 to 999999999 before the consistency
        // check uses it.
        if (Math2.isLG(nanoSec_, 0, 999999999)) {
            throw new IllegalArgumentException("invalid nano second");
        }
        // Both arguments carry the millisecond part and must agree. Datime 1500 with 500123456
        // passes (500 equals 500), while 400000000 throws (400 differs from 500).
        if (Math2.modFloor(datime, 1000L) != nanoSec_ / 1000000) {
            throw new IllegalArgumentException("the two milli-second parts must be consistent");
        }
        
        nanoSec = nanoSec_;
    }
    
    /**
     * Sets this {@code Timestamp} object to represent a datime expressed in
     * milliseconds.
     *
     * @param datime milliseconds since January 1, 1970, 00:00:00 GMT. A
     * negative number is the number of milliseconds before January 1, 1970, 00:00:00 GMT.
     * @see #getTime
     */
    @Override
    public void setTime(long datime) {
        super.setTime(datime);
        // The cast binds to the modFloor result, so the product is at most 999 * 1000000 and fits
        // in an int. Any sub-millisecond digits are reset to zero.
        this.nanoSec = (int)Math2.modFloor(datime, 1000L) * 1000000;
    }
    
    /**
     * Returns this {@code Timestamp} object's fractional seconds component.
     *
     * @return nanoseconds in this {@code Timestamp} object
     * @see #setNanos
     */
    public int getNanos() {
        return this.nanoSec;
    }
    
    /**
     * Sets this {@code Timestamp} object's fractional seconds component to the
     * given number of nanoseconds.
     *
     * @param n the fractional seconds component in nanoseconds; must lie
     * between 0 and 999999999
     * @see #getNanos
     */
    public void setNanos(int n) {
        if (Math2.isLG(n, 0, 999999999)) {
            throw new IllegalArgumentException("invalid nano second");
        }
        // Keeps the whole seconds and replaces the milliseconds with those of n. Time 5678 with n
        // 123456789 gives 5000 + 123 = 5123. super.setTime is used so the override does not
        // recompute nanoSec before the next line stores n.
        super.setTime(Math2.add(Math2.blockFloor(getTime(), 1000L), n / 1000000));
        this.nanoSec = n;
    }
    
    /**
     * Sets this {@code Timestamp} object to represent a datime with the given
     * number of nanoseconds as its fractional seconds component.
     *
     * @param datime milliseconds since January 1, 1970, 00:00:00 GMT. A
     * negative number is the number of milliseconds before January 1, 1970, 00:00:00 GMT.
     * @param nanoSec_ the fractional seconds component in nanoseconds; must lie
     * between 0 and 999999999.
     */
    public void setTime(long datime, int nanoSec_) {
        if (Math2.isLG(nanoSec_, 0, 999999999)) {
            throw new IllegalArgumentException("invalid nano second");
        }
        // Same agreement rule as the two-argument constructor, checked before anything is changed,
        // so a failed call leaves this object untouched.
        if (Math2.modFloor(datime, 1000L) != nanoSec_ / 1000000) {
            throw new IllegalArgumentException("the two milli-second parts must be consistent");
        }
        
        super.setTime(datime);
        
        this.nanoSec = nanoSec_;
    }
    
    /**
     * Converts a String object in JDBC timestamp escape format to a
     * {@code Timestamp} value.
     *
     */
    public static Timestamp valueOf(String v) {
        // Each readDecChar call returns the index where the next field starts. The fraction groups
        // use fixed widths of three, so i is advanced by hand after each readDec3.
        int y, M, d, h, m, s, S, u, n, i;
        
        y = Datime.readDec1234(v, 0);
        i = Datime.readDecChar(v, 0, '-');
        
        M = Datime.readDec1234(v, i) - 1;
        i = Datime.readDecChar(v, i, '-');
        
        d = Datime.readDec1234(v, i) - 1;
        i = Datime.readDecChar(v, i, ' ');
        
        h = Datime.readDec1234(v, i);
        i = Datime.readDecChar(v, i, ':');
        
        m = Datime.readDec1234(v, i);
        i = Datime.readDecChar(v, i, ':');
        
        s = Datime.readDec1234(v, i);
        i = Datime.readDecChar(v, i, '.');
        
        S = Datime.readDec3(v, i);
        i += 3;
        if (i == v.length()) {
            // S is passed as the millisecond argument, so the datime and the nanosecond value
            // agree on milliseconds, as the constructor requires. A fraction of .123 gives
            // 123000000.
            return new Timestamp(Datime.getDatime(y, M, d, h, m, s, S, false),
            S * 1000000);
        }
        
        u = Datime.readDec3(v, i);
        i += 3;
        if (i == v.length()) {
            // Six fraction digits, such as .123456, give 123456000 nanoseconds.
            return new Timestamp(Datime.getDatime(y, M, d, h, m, s, S, false),
            S * 1000000 + u * 1000);
        }
        
        n = Datime.readDec3(v, i);
        i += 3;
        
        // After nine fraction digits the text must end there.
        Datime.readEnd(v, i);
        
        return new Timestamp(Datime.getDatime(y, M, d, h, m, s, S, false),
        S * 1000000 + u * 1000 + n);
    }
    
    /**
     * Formats a datime in the JDBC timestamp escape format. yyyy-mm-dd
     * hh:mm:ss.fffffffff, where ffffffffff indicates nanoseconds.
     * 
     */
    @Override
    public <B extends AbstractStringBuilder> B toString(B b) {
        // The superclass writes the date, a space and the time. Only the sub-millisecond
        // nanoseconds are appended here.
        super.toString(b);
        // n is the part below one millisecond, 0 to 999999.
        int n = nanoSec % 1000000;
        if (n > 0) {
            // Adding 48 turns each digit 0 to 9 into its character. For nanoSec 123456789, n is
            // 456789, so '4', '5' and '6' are written here.
            b.append((char)(n / 100000 + 48))
            .append((char)(n / 10000 % 10 + 48))
            .append((char)(n / 1000 % 10 + 48));
            
            // The remaining 789 is written only when it is nonzero, so 123456000 prints just 456.
            n %= 1000;
            if (n > 0) {
                b.append((char)(n / 100 + 48))
                .append((char)(n / 10 % 10 + 48))
                .append((char)(n % 10 + 48));
            }
        }
        return b;
    }
    
    /**
     * Formats a datime in JDBC timestamp escape format. yyyy-mm-dd
     * hh:mm:ss.fffffffff, where ffffffffff indicates nanoseconds.
     * 
     */
    @Override
    public String toString() {
        return this.toString(new StringBuilder(29)).toString();
    }
    
    /**
     * Tests to see if this {@code Timestamp} object is equal to the given
     * {@code Timestamp} object.
     *
     * @param ts the {@code Timestamp} value to compare with
     * @return {@code true} if the given {@code Timestamp} object is equal to
     * this {@code Timestamp} object; {@code false} otherwise
     */
    public boolean equals(Timestamp ts) {
        // Compares milliseconds and the full nanosecond value. A null argument throws
        // NullPointerException when ts is dereferenced.
        return (getDatime() == ts.getDatime()
        && this.nanoSec == ts.nanoSec);
    }
    
    /**
     * Indicates whether this {@code Timestamp} object is equal to the given
     * object.
     *
     * <P>
     * Note that if this method is called with a {@code Timestamp} object, then
     * the nanos field is included in the comparison.
     *
     * @param ts the {@code Timestamp} value to compare with
     * @return {@code true} if the given {@code Timestamp} object is equal to
     * this {@code Timestamp} object; {@code false} otherwise
     */
    @Override
    public boolean equals(Object ts) {
        if (ts instanceof Timestamp) {
            return this.equals((Timestamp)ts);
        }
        if (ts instanceof java.util.Date) {
            // The milliseconds of nanoSec are those of the datime, so only the part below one
            // millisecond can tell a timestamp apart from a plain Date of the same datime.
            return getDatime() == ((java.util.Date)ts).getDatime() && nanoSec % 1000000 == 0;
        }
        return false;
    }
    
    /**
     * Tests to see if this {@code Timestamp} object is before the given
     * {@code Timestamp} object.
     *
     * @param ts the {@code Timestamp} value to compare with
     * @return {@code true} if this {@code Timestamp} object is earlier than the
     * given {@code Timestamp} value; {@code false} otherwise
     */
    public boolean before(Timestamp ts) {
        // Uses compareTo, so unlike the inherited millisecond test, two equal datimes are told
        // apart by nanoseconds.
        return compareTo(ts) < 0;
    }
    
    /**
     * Tests to see if this {@code Timestamp} object is after the given
     * {@code Timestamp} object.
     *
     * @param ts the {@code Timestamp} value to compare with
     * @return {@code true} if this {@code Timestamp} object is later than the
     * given {@code Timestamp} value; {@code false} otherwise
     */
    public boolean after(Timestamp ts) {
        return compareTo(ts) > 0;
    }
    
    /**
     * Compares this {@code Timestamp} object to the given {@code Timestamp}
     * object.
     *
     * @param ts the {@code Timestamp} value to compare with
     * @return the value {@code 0} if this {@code Timestamp} object is equal to
     * the given {@code Timestamp} object; a value less than {@code 0} if this
     * {@code Timestamp} object is before the given {@code Timestamp} object; and
     * a value greater than {@code 0} if this {@code Timestamp} object is after
     * the given {@code Timestamp} object.
     */
    public int compareTo(Timestamp ts) {
        // Equal datimes are ordered by nanoSec. Any other result from the superclass comparison is
        // returned unchanged.
        int c = super.compareTo(ts);
        if (c == 0) {
            if (this.nanoSec > ts.nanoSec) {
                return 1;
            } else if (this.nanoSec < ts.nanoSec) {
                return -1;
            }
        }
        return c;
    }
    
    /**
     * Compares this {@code Timestamp} object with the given {@code Date}
     * datime.
     *
     * @param v the {@code Date} to which to compare
     * @return the value {@code 0} if the datime is equal to the datime of the
     * {@code Date} object; a value less than {@code 0} if this {@code Date}
     * object is before the given {@code Date} object; and a value greater than
     * {@code 0} if this {@code Date} object is after the given {@code Date}
     * object.
     */
    @Override
    public int compareTo(java.util.Date v) {
        if (v instanceof Timestamp) {
            return this.compareTo((Timestamp)v);
        }
        int c = super.compareTo(v);
        // Against a plain Date with the same milliseconds, nanoseconds below one millisecond count
        // as later.
        return c != 0 ? c : this.nanoSec % 1000000 == 0 ? 0 : 1;
    }
    
    /**
     * Write the objects to the ObjectOutputStream.
     */
    private void writeObject(ObjectOutputStream s) throws IOException {
        // Serialization runs java.util.Date's own writeObject first, which stores the datime, so
        // only the nanoseconds are written here.
        s.writeInt(this.nanoSec);
    }
    
    /**
     * Read the object from the ObjectInputStream.
     */
    private void readObject(ObjectInputStream s) throws IOException {
        // Reads the nanoseconds after the superclass has restored the datime, matching the write
        // order.
        this.nanoSec = s.readInt();
    }
    
}
