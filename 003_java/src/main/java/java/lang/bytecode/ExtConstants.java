/*
 * An editable constant pool, in an array of its own laid out as in a class file (the count
 * first). append* always adds a constant; put* returns an equal constant already there or adds
 * one.
 */
package java.lang.bytecode;

import java.util.Arrays;
import java.util.Bytes;
import java.util.BytesSimple;

public final class ExtConstants extends Constants {

    /** A copy of the pool src. */
    ExtConstants(Constants src) {
        super(Arrays.copyOfRange(src.array(), src.base + src.bis[0], src.base + src.end1), 0, 0);
    }

    private int append(byte[] e) {
        if (conN + 2 > 0xFFFF) throw new ClassFormatError("too many constants");
        if (end1 + e.length > bytes.length) bytes = Arrays.copyOf(bytes, 2 * (end1 + e.length));
        if (conN + 2 > bis.length) bis = Arrays.copyOf(bis, 2 * conN + 16);
        System.arraycopy(e, 0, bytes, end1, e.length);
        int ci = conN++;
        bis[ci] = end1;
        end1 += e.length;
        if (e[0] == 5 || e[0] == 6) bis[conN++] = 0;
        writeU2(bytes, 0, conN);
        return ci;
    }

    private int put(byte[] e) {
        NEXT: for (int ci = 1; ci < conN; ci++) {
            if (bis[ci] <= 0) continue;
            for (int i = 0; i < e.length; i++) if (readS1(bis[ci] + i) != e[i]) continue NEXT;
            return ci;
        }
        return append(e);
    }

    private int add(boolean put, byte[] e) {
        return put ? put(e) : append(e);
    }

    private int ref(boolean put, int tag, int a, int b) {
        byte[] e = new byte[tag == 7 || tag == 8 || tag == 16 ? 3 : 5];
        e[0] = (byte) tag;
        writeU2(e, 1, a);
        if (e.length > 3) writeU2(e, 3, b);
        return add(put, e);
    }

    private int utf(boolean put, Bytes u) {
        int n = u.length();
        if (n > 0xFFFF) throw new ClassFormatError("too long Utf8");
        byte[] e = new byte[3 + n];
        e[0] = 1;
        writeU2(e, 1, n);
        u.copyTo(0, e, 3, n);
        return add(put, e);
    }

    public int appendUtf(Bytes u) {
        return utf(false, u);
    }

    public int appendUtf(byte[] u) {
        return utf(false, new BytesSimple(u, false));
    }

    public int putUtf(Bytes u) {
        return utf(true, u);
    }

    public int putUtf(byte[] u) {
        return utf(true, new BytesSimple(u, false));
    }

    /** A Class constant named by Utf8 nameCi. */
    public int appendClass(int nameCi) {
        return ref(false, 7, nameCi, 0);
    }

    public int putClass(int nameCi) {
        return ref(true, 7, nameCi, 0);
    }

    /** A String constant of Utf8 ci. */
    public int appendString(int ci) {
        return ref(false, 8, ci, 0);
    }

    public int appendNameDesc(int nameCi, int descCi) {
        return ref(false, 12, nameCi, descCi);
    }

    public int putNameDesc(int nameCi, int descCi) {
        return ref(true, 12, nameCi, descCi);
    }

    /** A Fieldref of Class classCi and NameAndType nameDescCi. */
    public int appendField(int classCi, int nameDescCi) {
        return ref(false, 9, classCi, nameDescCi);
    }

    public int putField(int classCi, int nameDescCi) {
        return ref(true, 9, classCi, nameDescCi);
    }

    /** A Methodref of Class classCi and NameAndType nameDescCi. */
    public int putCproc(int classCi, int nameDescCi) {
        return ref(true, 10, classCi, nameDescCi);
    }

    /** An InterfaceMethodref of Class classCi and NameAndType nameDescCi. */
    public int appendIproc(int classCi, int nameDescCi) {
        return ref(false, 11, classCi, nameDescCi);
    }

    public int putIproc(int classCi, int nameDescCi) {
        return ref(true, 11, classCi, nameDescCi);
    }

    /** A copy of constant ci of the pool src; the constants it refers to are put. */
    public int appendConstant(Constants src, int ci) {
        return copy(src, ci, false);
    }

    private int copy(Constants src, int ci, boolean put) {
        int bi = src.bis[ci], t = src.tag(ci);
        switch (t) {
        case 1: case 3: case 4: case 5: case 6:
            byte[] e = new byte[src.entryByteN(bi)];
            src.copyTo(bi, e, 0, e.length);
            return add(put, e);
        case 7: case 8: case 16:
            return ref(put, t, copy(src, src.readU2(bi + 1), true), 0);
        case 9: case 10: case 11: case 12:
            return ref(put, t, copy(src, src.readU2(bi + 1), true), copy(src, src.readU2(bi + 3), true));
        default:
            throw new ClassFormatError("constant tag " + t + " not copied");
        }
    }
}
