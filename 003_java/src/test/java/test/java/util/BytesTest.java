/*
 * Tests the byte views BytesSimple and BytesOffset and the growable ExtBytes. It covers big-endian
 * signed and unsigned reads, writes that keep only the low bits, and offset bounds. It also checks
 * when getArray copies and when it hands out the array itself.
 */
package test.java.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import org.junit.jupiter.api.Test;

class BytesTest {
    /**
     * The leading bytes have the high bit set, so signed and unsigned reads of them differ.
     */
    static final byte[] B = {-1, -2, 0x7f, 1, 2, 3, 4, 5, 6, 7};

    @Test
    void simpleViewReads() {
        // Reads are big-endian: bytes 1, 2, 3, 4 starting at index 3 give 0x01020304.
        assertEquals(0x01020304, new BytesSimple(B).readS4(3));
    }

    @Test
    void signedAndUnsignedReads() {
        Bytes b = new BytesSimple(B);
        assertEquals(-1, b.readS1(0));
        assertEquals(255, b.readU1(0));
        assertEquals(-2, b.readS2(0));
        assertEquals(0xFFFE, b.readU2(0));
        assertEquals(0xFFFE7F01, b.readS4(0));
        // The unsigned four-byte read returns the same int bits as the signed read.
        assertEquals(b.readS4(0), b.readU4(0));
        assertEquals(0xFFFE7F0102030405L, b.readS8(0));
    }

    @Test
    void offsetViews() {
        // The view is [2, 8) of B, so view index 0 is B[2] = 0x7f and its length is 6.
        BytesOffset o = new BytesOffset(B, 2, 8);
        assertEquals(6, o.length());
        assertEquals(0x7f, o.readU1(0));
        assertEquals(0x0102, o.readU2(1));
        // For a view of a view, offsets add up: begin 2 + 1 = 3 and end 2 + 5 = 7 in the
        // underlying array.
        BytesOffset p = new BytesOffset(o, 1, 5);
        assertEquals(3, p.arrayBegin());
        assertEquals(7, p.arrayEnd1());
        assertEquals(0x01020304, p.readS4(0));
        assertArrayEquals(new byte[] {1, 2, 3, 4}, p.getArray());
        // A begin after the end, an end past the array, and an end past the parent view's length
        // all throw.
        assertThrows(IndexOutOfBoundsException.class, () -> new BytesOffset(B, 3, 2));
        assertThrows(IndexOutOfBoundsException.class, () -> new BytesOffset(B, 0, B.length + 1));
        assertThrows(IndexOutOfBoundsException.class, () -> new BytesOffset(o, 0, 7));
    }

    @Test
    void extBytesWritesAndReads() {
        ExtBytes e = new ExtBytes(27);
        e.writeS1(0, (byte) -1);
        // Writes keep only the low bits: 0x180 stores 0x80, which reads back as -128, and 0x18001
        // stores 0x8001.
        e.writeS1(1, 0x180);
        e.writeU1(2, 200);
        e.writeS2(3, (short) -2);
        e.writeS2(5, 0x18001);
        e.writeU2(7, 0xFFFE);
        e.writeS4(9, -3);
        e.writeU4(13, 0xF0000001);
        e.writeS8(17, Long.MIN_VALUE + 5);
        assertEquals(-1, e.readS1(0));
        assertEquals(-128, e.readS1(1));
        assertEquals(200, e.readU1(2));
        assertEquals(-2, e.readS2(3));
        assertEquals(0x8001, e.readU2(5));
        assertEquals(0xFFFE, e.readU2(7));
        assertEquals(-3, e.readS4(9));
        assertEquals(0xF0000001, e.readU4(13));
        assertEquals(Long.MIN_VALUE + 5, e.readS8(17));
        byte[] src = {9, 8, 7};
        // Copies src[1] and src[2] to positions 25 and 26; starting at 26, two bytes would run
        // past the length of 27.
        e.copyFrom(25, src, 1, 2);
        assertEquals(0x0807, e.readU2(25));
        assertThrows(IndexOutOfBoundsException.class, () -> e.copyFrom(26, src, 0, 2));
    }

    @Test
    void ensureN() {
        ExtBytes e = new ExtBytes();
        // A default ExtBytes has no array until ensureN is called.
        assertNull(e.getArray());
        e.ensureN(4);
        e.writeS4(0, 7);
        byte[] a = e.getArray();
        // A smaller size keeps the same array; growing keeps the content and leaves the new bytes
        // zero.
        e.ensureN(2);
        assertSame(a, e.getArray());
        e.ensureN(8);
        assertEquals(8, e.length());
        assertEquals(7, e.readS4(0));
        assertEquals(0, e.readS4(4));
    }

    @Test
    void getArrayCloning() {
        byte[] a = B.clone();
        // getArray returns a copy by default, the array itself when the flag is false, and
        // Arrays.EMPTY_BYTES for an empty view.
        assertNotSame(a, new BytesSimple(a).getArray());
        assertArrayEquals(a, new BytesSimple(a).getArray());
        assertSame(a, new BytesSimple(a, false).getArray());
        assertSame(Arrays.EMPTY_BYTES, new BytesSimple(new byte[0], true).getArray());
        assertNotSame(a, new BytesOffset(a, 0, a.length).getArray());
        assertSame(Arrays.EMPTY_BYTES, new BytesOffset(a, 3, 3).getArray());
        ExtBytes e = new ExtBytes(2);
        // ExtBytes.getArray gives its own array, so writes through it show up in reads.
        e.getArray()[1] = 5;
        assertEquals(5, e.readS1(1));
    }
}
