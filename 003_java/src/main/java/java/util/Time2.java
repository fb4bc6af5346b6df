/*
 * Holds milliseconds since midnight like Time, using Time's bounds and day length, but without
 * clone support or a setter, so the value is set only by construction or deserialization.
 * Comparison, equality and hashing read the int alone, and getStime caches the SectionTime built
 * from it on first use.
 */
package java.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.concurrent.TimeUnit;

/**
 * Record the milliseconds by day.
 * 
 * <p>Not support {@link Cloneable}, consider using the internal int field.  <br>
 *    Not support compare with Date/Calendar/Timestamp. */
public class Time2
implements Comparable<Time2>, Serializable {
	private final static long serialVersionUID = -7523967970034938905L;
	
	/** the milliseconds by day */
	private transient int time;
	private transient SectionTime stime;
	
	public Time2() {
		// The remainder modulo Time.PER_DAY is the offset into the current UTC day, such as
		// 3,600,000 one hour past midnight.
		this.time = (int) (System.currentTimeMillis() % Time.PER_DAY);
	}
	public Time2(int time) {
		checkTime(time);
		this.time = time;
	}
	/**
	 * checks time validity
	 * @param time must be between {@link Time#MIN}..{@link Time#MAX}
	 * 
	 * @throws IllegalArgumentException when {@code time} isn't valid
	 */
	public static void checkTime(int time) {
		if (Math2.isLG(time, Time.MIN, Time.MAX))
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
			// The cache needs no reset, since no method here changes time once the object exists.
			stime = new SectionTime(time);
		}
		return stime;
	}
	
	public boolean before(Time2 when) {
		return this.time < when.time;
	}
	public boolean after(Time2 when) {
		return this.time > when.time;
	}
	public boolean equals(Object obj) {
		return (obj instanceof Time2) &&
				this.time == ((Time2)obj).time;
	}
	public int compareTo(Time2 when) {
		int time = this.time, t = when.time;
		return time < t ? -1 : (time == t ? 0 : 1);
	}
	public int hashCode() {
		// Returning the int matches equals, which compares only that value.
		return time;
	}
	public <B extends AbstractStringBuilder> B toString(B b) {
		return getStime().toStringHmsS(b);
	}
	public String toString() {
		return getStime().toString();
	}
	
	private void writeObject(ObjectOutputStream stream)
	throws IOException {
		// stime is transient, so after reading it is null and getStime rebuilds it from the
		// restored int.
		stream.writeInt(time);
	}
	
	private void readObject(ObjectInputStream stream)
	throws IOException {
		this.time = stream.readInt();
	}
}
