/*
 * Holds a time of day as milliseconds since midnight, kept within MIN..MAX by checkTime in the
 * constructor and setTime. Ordering, equality and hashing use only that int, while getStime lazily
 * builds the SectionTime used for text.
 */
package java.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.concurrent.TimeUnit;

public class Time
implements Serializable, Cloneable, Comparable<Time> {
	/** the milliseconds every day */
	public final static int PER_DAY = 24 * 3600 * 1000;
	public final static int MIN = 0;
	public final static int MAX = PER_DAY - 1;
	
	private final static long serialVersionUID = -7523967970034938905L;
	
	/** the milliseconds by day */
	private transient int time;
	private transient SectionTime stime;
	
	public Time() {
		// For a clock past the epoch, the remainder modulo PER_DAY lies in MIN..MAX, so no check
		// is needed.
		this.time = (int) (System.currentTimeMillis() % PER_DAY);
	}
	public Time(int time) {
		checkTime(time);
		this.time = time;
	}
	/**
	 * checks time validity
	 * @param time must be between {@link #MIN}..{@link #MAX}
	 * 
	 * @throws IllegalArgumentException when {@code time} isn't valid
	 */
	public static void checkTime(int time) {
		if (Math2.isLG(time, MIN, MAX))
			throw new IllegalArgumentException("invalid time " + time);
	}
	public TimeUnit getTimeUnit() {
		return TimeUnit.MILLISECONDS;
	}
	/** the milliseconds by day */
	public int getTime() {
		return time;
	}
	public SectionTime getStime() {
		if (stime == null) {
			stime = new SectionTime(time);
		}
		return stime;
	}
	public void setTime(int time) {
		checkTime(time);
		// Dropping the cache makes getStime rebuild it from the new value instead of returning
		// stale text.
		this.stime = null;
		this.time = time;
	}
	
	public boolean before(Time when) {
		return this.time < when.time;
	}
	public boolean after(Time when) {
		return this.time > when.time;
	}
	public boolean equals(Object obj) {
		return (obj instanceof Time) &&
				this.time == ((Time)obj).time;
	}
	public int compareTo(Time when) {
		int time = this.time, t = when.time;
		// Explicit tests give -1, 0 or 1; for example 3,600,000 against 7,200,000 gives -1.
		return time<t ? -1 : (time==t ? 0 : 1);
	}
	public int hashCode() {
		return time;
	}
	public <B extends AbstractStringBuilder> B toString(B b) {
		return getStime().toStringHmsS(b);
	}
	public String toString() {
		return getStime().toString();
	}
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException ex) {
			throw new Error(ex);
		}
	}
	
	private void writeObject(ObjectOutputStream stream)
	throws IOException {
		// Only the int is stored; stime stays null after readObject until getStime rebuilds it.
		stream.writeInt(time);
	}
	
	private void readObject(ObjectInputStream stream)
	throws IOException {
		this.time = stream.readInt();
	}
}
