/*
 * Stand-in for the extended platform: the members of the platform's java.util.Arrays that the
 * JDK's lacks. stubs.PatchBuilder merges them into the JDK's Arrays.
 */
package java.util;

final class ArraysMembers {

    public static final byte[] EMPTY_BYTES = {};

    /** b itself when it holds at least n bytes, else a copy of it of length n (a new array for null). */
    public static byte[] ensureN(byte[] b, int n) {
        if (b == null) return new byte[n];
        return b.length >= n ? b : Arrays.copyOf(b, n);
    }
    public static int[] ensureN(int[] b, int n) {
        if (b == null) return new int[n];
        return b.length >= n ? b : Arrays.copyOf(b, n);
    }

    public static int[] newInts(int n) {
        return new int[n];
    }

    /** The elements begin to end1 of a, in an array of a's own type: a itself where that is all of it. */
    public static Object[] shrink(Object[] a, int begin, int end1) {
        return begin == 0 && end1 == a.length ? a : Arrays.copyOfRange(a, begin, end1);
    }
}
