/*
 * Range tests and floor arithmetic that the platform's date, byte and bytecode classes share.
 */
package java.lang;

public final class Math2 {

    private Math2() {}

    /** Whether v is less than min or greater than max, that is, outside min..max. */
    public static boolean isLG(int v, int min, int max) {
        return v < min || v > max;
    }
    public static boolean isLG(long v, long min, long max) {
        return v < min || v > max;
    }

    /** Whether v is greater than or equal to min and less than or equal to max. */
    public static boolean isGELE(int v, int min, int max) {
        return v >= min && v <= max;
    }

    /** Whether v is greater than or equal to min and less than end1. */
    public static boolean isGEL(int v, int min, int end1) {
        return v >= min && v < end1;
    }

    /** The quotient rounded toward negative infinity. */
    public static int divFloor(int v, int d) {
        return Math.floorDiv(v, d);
    }
    public static long divFloor(long v, long d) {
        return Math.floorDiv(v, d);
    }

    /** The remainder with the sign of d. */
    public static int modFloor(int v, int d) {
        return Math.floorMod(v, d);
    }
    public static long modFloor(long v, long d) {
        return Math.floorMod(v, d);
    }

    /** The greatest multiple of block that is not greater than v. */
    public static long blockFloor(long v, long block) {
        return v - Math.floorMod(v, block);
    }

    /** v + w, throwing ArithmeticException where the sum overflows. */
    public static long add(long v, long w) {
        return Math.addExact(v, w);
    }

    /** Throws IndexOutOfBoundsException unless 0 <= begin <= end1 <= length. */
    public static void checkRange(int begin, int end1, int length) {
        if (begin < 0 || begin > end1 || end1 > length)
            throw new IndexOutOfBoundsException("range " + begin + ".." + end1 + " of " + length);
    }
    /** Throws IndexOutOfBoundsException unless 0 <= end1 <= length. */
    public static void checkRange(int end1, int length) {
        checkRange(0, end1, length);
    }
}
