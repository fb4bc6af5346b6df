/*
 * Growable byte buffer built on BytesSimple that exposes its backing array and writes signed and
 * unsigned 1-, 2-, 4- and 8-byte values at given indexes by passing the array to BytesSimple's
 * static writers.
 */
package java.util;

public class ExtBytes extends BytesSimple {

    public ExtBytes() {
        super(null, false);
    }
    public ExtBytes(int n) {
        super(null, false);
        ensureN(n);
    }

    @Override
    public final byte[] getArray() {
        return bytes;
    }
    public void copyFrom(int bi, byte[] src, int srcBi, int bn) {
        // Bounds are checked against length(), but the copy target is shifted by arrayBegin()
        // inside the array.
        Math2.checkRange(bi + bn, length());
        System.arraycopy(src, srcBi, bytes, bi + arrayBegin(), bn);
    }

    public final void writeS1(int i, byte v) {
        writeS1(bytes, i, v);
    }
    public final void writeS1(int i, int v) {
        writeS1(bytes, i, v);
    }
    public final void writeU1(int i, int v) {
        writeU1(bytes, i, v);
    }

    public final void writeS2(int i, short v) {
        writeS2(bytes, i, v);
    }
    public final void writeS2(int i, int v) {
        writeS2(bytes, i, v);
    }
    public final void writeU2(int i, int v) {
        writeU2(bytes, i, v);
    }

    public final void writeS4(int i, int v) {
        writeS4(bytes, i, v);
    }
    public final void writeU4(int i, int v) {
        writeU4(bytes, i, v);
    }

    public final void writeS8(int i, long v) {
        writeS8(bytes, i, v);
    }

    public final void ensureN(int n) {
        bytes = Arrays.ensureN(bytes, n);
    }
}
