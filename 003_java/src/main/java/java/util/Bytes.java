/*
 * The base of the byte views: a backing array, the range of it that the view covers (arrayBegin to
 * arrayEnd1, given by the subclass), reads relative to that range, and the static big-endian
 * readers and writers over a plain array that the views and the class-file elements share.
 */
package java.util;

public abstract class Bytes {

    /** The backing array. */
    protected byte[] bytes;

    /** Whether getArray hands out a copy rather than the backing array. */
    protected boolean needClone;

    protected Bytes(byte[] b, boolean clone) {
        this.bytes = b;
        this.needClone = clone;
    }

    /** The index in the backing array of this view's first byte. */
    public abstract int arrayBegin();

    /** The number of bytes in this view. */
    public abstract int length();

    /** The index in the backing array after this view's last byte. */
    public abstract int arrayEnd1();

    /** The bytes of this view: the backing array itself where it is exactly the view and needs no clone, else a copy. */
    public byte[] getArray() {
        int b = arrayBegin(), e = arrayEnd1();
        if (b == e) return Arrays.EMPTY_BYTES;
        if (!needClone && b == 0 && e == bytes.length) return bytes;
        return Arrays.copyOfRange(bytes, b, e);
    }

    /** Copies n bytes of this view, from index i, into dst at di. */
    public void copyTo(int i, byte[] dst, int di, int n) {
        System.arraycopy(bytes, arrayBegin() + i, dst, di, n);
    }

    /** Whether o is a Bytes with the same bytes. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Bytes)) return false;
        Bytes b = (Bytes) o;
        int n = length();
        if (b.length() != n) return false;
        for (int i = 0; i < n; i++) if (readS1(i) != b.readS1(i)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int h = 1;
        for (int i = 0, n = length(); i < n; i++) h = 31 * h + readS1(i);
        return h;
    }

    public byte readS1(int i) {
        return readS1(bytes, arrayBegin() + i);
    }
    public int readU1(int i) {
        return readS1(bytes, arrayBegin() + i) & 0xFF;
    }
    public short readS2(int i) {
        return readS2(bytes, arrayBegin() + i);
    }
    public int readU2(int i) {
        return readU2(bytes, arrayBegin() + i);
    }
    public int readS4(int i) {
        return readS4(bytes, arrayBegin() + i);
    }
    public int readU4(int i) {
        return readU4(bytes, arrayBegin() + i);
    }
    public long readS8(int i) {
        return readS8(bytes, arrayBegin() + i);
    }

    public static byte readS1(byte[] b, int i) {
        return b[i];
    }
    public static short readS2(byte[] b, int i) {
        return (short) (b[i] << 8 | b[i + 1] & 0xFF);
    }
    public static int readU2(byte[] b, int i) {
        return (b[i] & 0xFF) << 8 | b[i + 1] & 0xFF;
    }
    public static int readS4(byte[] b, int i) {
        return b[i] << 24 | (b[i + 1] & 0xFF) << 16 | (b[i + 2] & 0xFF) << 8 | b[i + 3] & 0xFF;
    }
    /** The same 32 bits as readS4: an int has no room for the unsigned value past Integer.MAX_VALUE. */
    public static int readU4(byte[] b, int i) {
        return readS4(b, i);
    }
    public static long readS8(byte[] b, int i) {
        return (long) readS4(b, i) << 32 | readS4(b, i + 4) & 0xFFFFFFFFL;
    }

    public static void writeS1(byte[] b, int i, byte v) {
        b[i] = v;
    }
    public static void writeS1(byte[] b, int i, int v) {
        b[i] = (byte) v;
    }
    public static void writeU1(byte[] b, int i, int v) {
        b[i] = (byte) v;
    }
    public static void writeS2(byte[] b, int i, short v) {
        b[i] = (byte) (v >> 8);
        b[i + 1] = (byte) v;
    }
    public static void writeS2(byte[] b, int i, int v) {
        writeS2(b, i, (short) v);
    }
    public static void writeU2(byte[] b, int i, int v) {
        writeS2(b, i, (short) v);
    }
    public static void writeS4(byte[] b, int i, int v) {
        b[i] = (byte) (v >> 24);
        b[i + 1] = (byte) (v >> 16);
        b[i + 2] = (byte) (v >> 8);
        b[i + 3] = (byte) v;
    }
    /** Writes the 32 bits of v, the counterpart of readU4. */
    public static void writeU4(byte[] b, int i, int v) {
        writeS4(b, i, v);
    }
    public static void writeS8(byte[] b, int i, long v) {
        writeS4(b, i, (int) (v >> 32));
        writeS4(b, i + 4, (int) v);
    }
}
