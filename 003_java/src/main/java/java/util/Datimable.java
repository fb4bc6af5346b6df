/*
 * Declares the common view of a millisecond point in time. It covers the time unit and raw count,
 * date and time sections built from that count, ordering and before/after tests against the same
 * type, and writing its text into a caller's builder.
 */
package java.util;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

/**
 * milli-second accuracy datime.
 * <p>
 * A datimable thing is {@linkplain Comparable comparable} and {@linkplain 
 * Serializable serializable}.
 */
public interface Datimable<T extends Datimable> extends Serializable, Comparable<T> {
    
    /**
     * @return {@linkplain TimeUnit#MILLISECONDS}
     */
    TimeUnit getTimeUnit();
    
    /**
     * getDatime.
     */
    long getDatime();
    
    /**
     * One may change the sdate part of this datime by modifying the returned 
     * {@linkplain SectionDate sdate} object.
     */
    SectionDate getSdate();
    
    /**
     * One may change the stime part of this datime by modifying the returned 
     * {@linkplain SectionTime stime} object.
     */
    SectionTime getStime();
    
    /**
     * Test if the datime of this {@linkplain Datimable} is before {@code 
     * (other's datime)}.
     */
    boolean before(T other);
    
    /**
     * Test if the datime of this {@linkplain Datimable} is after {@code 
     * (other's datime)}.
     */
    boolean after(T other);
    
    /**
     * Date and Date2 base equality on the millisecond count alone.
     */
    boolean equals(Object other);
    
    int compareTo(T other);
    
    /**
     * Date and Date2 hash the same millisecond count used for equality, so equal values hash
     * alike.
     */
    int hashCode();
    
    <B extends AbstractStringBuilder> B toString(B b);
    
}
