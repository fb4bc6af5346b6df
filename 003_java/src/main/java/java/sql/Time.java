/*
 * Represents an SQL time of day as a millisecond datime. It adds a text parser, prints only the
 * time section, and serializes just the millisecond count.
 */
package java.sql;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Datime;

/**
 * To conform to SQL standards, {@linkplain Time} is no more than a
 * {@linkplain #getTime() java.util.Date}.
 * 
 * <p>
 * {@linkplain Time} is biased to JDBC driver only. Do not miss this meaning.
 */
public class Time extends java.util.Date {

    private static final long serialVersionUID = 8397324403548013681L;
    
    @Deprecated
    public Time(int hour, int minute, int second) {
        // Pins the date part: year 70 becomes 1970 and day 1 becomes day index 0 in the
        // six-argument java.util.Date constructor.
        super(70, 0, 1, hour, minute, second);
    }
    
    public Time(long datime) {
        super(datime);
    }
    
    public static Time valueOf(String v) {
        return new Time(Datime.parseTime(v, false));
    }
    
    @Override
    public <B extends AbstractStringBuilder> B toString(B b) {
        // Only the time section is printed, so the date part of the datime never appears in the
        // text.
        return getStime().toString(b);
    }
    
    @Override
    public String toString() {
        return getStime().toString();
    }
    
    private void writeObject(ObjectOutputStream s) throws IOException {
        s.writeLong(getTime());
    }
    
    private void readObject(ObjectInputStream s) throws IOException {
        // setTime clears the cached sections, so they are rebuilt from the restored count.
        setTime(s.readLong());
    }
    
}
