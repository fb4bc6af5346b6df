/*
 * The constant pool of a class file: where each constant is, and reads of Utf8, Class and
 * member-reference constants by constant index (ci).
 */
package java.lang.bytecode;

import java.util.Bytes;
import java.util.BytesOffset;
import java.util.BytesSimple;

public class Constants extends Element {

    /** The constant_pool_count: constant indexes are 1 to conN - 1. */
    int conN;
    /** The index of each constant's tag; 0 for the slot after a long or double; at 0 that of the count. */
    int[] bis;

    /** The pool whose constant_pool_count is at bi. */
    Constants(byte[] b, int base, int bi) {
        super(b, base, true);
        conN = readU2(bi);
        bis = new int[Math.max(conN, 1)];
        bis[0] = bi;
        bi += 2;
        for (int ci = 1; ci < conN; ci++) {
            bis[ci] = bi;
            int t = readU1(bi);
            bi += entryByteN(bi);
            if (t == 5 || t == 6) ci++;
        }
        end1 = bi;
    }

    /** The byte count of the constant whose tag is at bi. */
    final int entryByteN(int bi) {
        switch (readU1(bi)) {
        case 1: return 3 + readU2(bi + 1);
        case 7: case 8: case 16: case 19: case 20: return 3;
        case 15: return 4;
        case 3: case 4: case 9: case 10: case 11: case 12: case 17: case 18: return 5;
        case 5: case 6: return 9;
        default: throw new ClassFormatError("invalid constant tag " + readU1(bi));
        }
    }

    /** The tag of constant ci, 0 where there is none. */
    final int tag(int ci) {
        return ci > 0 && ci < conN && bis[ci] > 0 ? readU1(bis[ci]) : 0;
    }

    /** The constant_pool_count, one more than the greatest constant index. */
    public int getConN() {
        return conN;
    }

    /** The index of the first byte of Utf8 constant ci. */
    public int readUtfBegin(int ci) {
        return bis[ci] + 3;
    }

    /** The byte count of Utf8 constant ci. */
    public int readUtfByteN(int ci) {
        return readU2(bis[ci] + 1);
    }

    /** Copies the bytes of Utf8 constant ci into b at bi. */
    public void readUtfTo(int ci, byte[] b, int bi) {
        copyTo(readUtfBegin(ci), b, bi, readUtfByteN(ci));
    }

    /** A view of the bytes of Utf8 constant ci. */
    public Bytes readUtfBytes(int ci) {
        int b = readUtfBegin(ci);
        return new BytesOffset(this, b, b + readUtfByteN(ci));
    }

    /** Whether constant ci is a Utf8 of the bytes of u. */
    public boolean equalsUtf(int ci, Bytes u) {
        if (tag(ci) != 1) return false;
        int n = readUtfByteN(ci), b = readUtfBegin(ci);
        if (n != u.length()) return false;
        for (int i = 0; i < n; i++) if (readS1(b + i) != u.readS1(i)) return false;
        return true;
    }

    public boolean equalsUtf(int ci, byte[] u) {
        return equalsUtf(ci, new BytesSimple(u, false));
    }

    /** The index of the first Utf8 constant of the bytes of u, or -1. */
    public int searchUtf(Bytes u) {
        for (int ci = 1; ci < conN; ci++) if (equalsUtf(ci, u)) return ci;
        return -1;
    }

    public int searchUtf(byte[] u) {
        return searchUtf(new BytesSimple(u, false));
    }

    /** The Utf8 index of the name of Class constant ci. */
    public int readClass(int ci) {
        return readU2(bis[ci] + 1);
    }

    /** The Utf8 index of the class name of the member reference ci. */
    public int readCprocClass(int ci) {
        return readClass(readU2(bis[ci] + 1));
    }

    /** The Utf8 index of the member name of the member reference ci. */
    public int readCprocName(int ci) {
        return readU2(bis[readU2(bis[ci] + 3)] + 1);
    }

    /** The internal name in class descriptor ci, e.g. a/b/C for La/b/C;. */
    public String classDesc2InternalChars(int ci) {
        String s = readUtfChars(ci);
        return s.startsWith("L") && s.endsWith(";") ? s.substring(1, s.length() - 1) : s;
    }

    final String readUtfChars(int ci) {
        return utf2Chars(readUtfBegin(ci), readUtfByteN(ci));
    }

    /** Constant ci in a readable form, for printing. */
    final String readChars(int ci) {
        int bi = ci > 0 && ci < conN ? bis[ci] : 0;
        switch (tag(ci)) {
        case 1: return readUtfChars(ci);
        case 3: return Integer.toString(readS4(bi + 1));
        case 4: return Float.intBitsToFloat(readS4(bi + 1)) + "f";
        case 5: return readS8(bi + 1) + "L";
        case 6: return Double.toString(Double.longBitsToDouble(readS8(bi + 1)));
        case 8: return '"' + readChars(readU2(bi + 1)) + '"';
        case 7: case 16: case 19: case 20: return readChars(readU2(bi + 1));
        case 9: case 10: case 11: return readChars(readU2(bi + 1)) + '.' + readChars(readU2(bi + 3));
        case 12: return readChars(readU2(bi + 1)) + ' ' + readChars(readU2(bi + 3));
        case 15: return "handle " + readU1(bi + 1) + ' ' + readChars(readU2(bi + 2));
        case 17: case 18: return "dynamic " + readU2(bi + 1) + ' ' + readChars(readU2(bi + 3));
        default: return "-";
        }
    }
}
