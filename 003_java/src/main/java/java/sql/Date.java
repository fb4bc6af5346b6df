/*
 * Represents an SQL date as a millisecond datime. It adds a text parser, prints only the date
 * section, and serializes just the millisecond count. Any time of day carried in the value is kept
 * but never printed.
 */
package java.sql;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Datime;

/**
 * To conform to SQL standards, {@linkplain Date} is no more than a
 * {@linkplain #getTime() java.util.Date}.
 * 
 * <p>
 * {@linkplain Date} is biased to JDBC driver only. Do not miss this meaning.
 */
public class Date extends java.util.Date {

    private static final long serialVersionUID = 1511598038487230103L;
    
    @Deprecated
    public Date(int year, int month, int day) {
        super(year, month, day);
    }
    
    public Date(long datime) {
        super(datime);
    }
    
    public static Date valueOf(String v) {
        // The false flag passed to Datime.parseDate is forwarded unchanged.
        return new Date(Datime.parseDate(v, false));
    }
    
    @Override
    public <B extends AbstractStringBuilder> B toString(B b) {
        return getSdate().toString(b);
    }
    
    @Override
    public String toString() {
        return getSdate().toString();
    }
    
    private void writeObject(ObjectOutputStream s) throws IOException {
        // Only the millisecond count is stored here.
        s.writeLong(getTime());
    }
    
    private void readObject(ObjectInputStream s) throws IOException {
        // setTime also clears the cached date and time sections, so they are rebuilt from the
        // restored value.
        setTime(s.readLong());
    }
    
}
