/*
 * The base of the class-file elements. An element reads its class file by index relative to the
 * class file's first byte (bi), so indexes from one element hold for the others of that class
 * file; as a Bytes it covers the class file from its first byte to the element's end. An element
 * that is edited holds an array of its own instead. Also the modified UTF-8 and type-descriptor
 * helpers, and the attribute names the elements look for.
 */
package java.lang.bytecode;

import java.util.Bytes;

public abstract class Element extends Bytes {

    static final int CODE = 0, EXCEPTIONS = 1, ANNOS = 2, ANNO_HIDES = 3, ANNO_ARGS = 4,
            STACK_MAP = 5, LINES = 6, VARS = 7, VAR_SIGNS = 8;

    static final byte[][] ATTR_NAMES = {
        chars2Utf("Code"), chars2Utf("Exceptions"), chars2Utf("RuntimeVisibleAnnotations"),
        chars2Utf("RuntimeInvisibleAnnotations"), chars2Utf("RuntimeVisibleParameterAnnotations"),
        chars2Utf("StackMapTable"), chars2Utf("LineNumberTable"), chars2Utf("LocalVariableTable"),
        chars2Utf("LocalVariableTypeTable")
    };

    /** Index in the array of the class file's first byte; 0 for an array of the element's own. */
    int base;
    /** Index after the element's last byte. */
    int end1;

    Element(byte[] b, int base, boolean clone) {
        super(b, clone);
        this.base = base;
    }

    @Override
    public final int arrayBegin() {
        return base;
    }

    @Override
    public final int length() {
        return end1;
    }

    @Override
    public final int arrayEnd1() {
        return base + end1;
    }

    /** The index after this element's last byte. */
    public final int end1Bi() {
        return end1;
    }

    final byte[] array() {
        return bytes;
    }

    /** The byte count of the field type descriptor at bi, e.g. 1 for I and 3 for [[J. */
    public final int typeDescByteN(int bi, int end1Bi) {
        int i = bi;
        while (i < end1Bi && readS1(i) == '[') i++;
        if (i < end1Bi && readS1(i) == 'L') while (i < end1Bi && readS1(i) != ';') i++;
        if (i >= end1Bi) throw new ClassFormatError("invalid type descriptor");
        return i + 1 - bi;
    }

    /** The modified UTF-8 bytes of s, as a class file holds them. */
    public static byte[] chars2Utf(String s) {
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            n += c != 0 && c < 0x80 ? 1 : c < 0x800 ? 2 : 3;
        }
        byte[] b = new byte[n];
        n = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != 0 && c < 0x80) b[n++] = (byte) c;
            else {
                if (c < 0x800) b[n++] = (byte) (0xC0 | c >> 6);
                else {
                    b[n++] = (byte) (0xE0 | c >> 12);
                    b[n++] = (byte) (0x80 | c >> 6 & 0x3F);
                }
                b[n++] = (byte) (0x80 | c & 0x3F);
            }
        }
        return b;
    }

    /** The chars of the n modified UTF-8 bytes at bi. */
    final String utf2Chars(int bi, int n) {
        char[] cs = new char[n];
        int k = 0;
        for (int e = bi + n; bi < e; ) {
            int c = readU1(bi++);
            if (c >= 0xE0) c = (c & 0x0F) << 12 | (readU1(bi++) & 0x3F) << 6 | readU1(bi++) & 0x3F;
            else if (c >= 0xC0) c = (c & 0x1F) << 6 | readU1(bi++) & 0x3F;
            cs[k++] = (char) c;
        }
        return new String(cs, 0, k);
    }

    /** Which of ATTR_NAMES the attribute named by nameCi is, or -1. */
    static int attrOf(Constants cons, int nameCi) {
        for (int i = 0; i < ATTR_NAMES.length; i++) if (cons.equalsUtf(nameCi, ATTR_NAMES[i])) return i;
        return -1;
    }

    /** The index after the attributes whose count is at bi. */
    final int skipAttrs(int bi) {
        for (int n = readU2(bi), a = bi + 2; ; n--, a += 6 + readS4(a + 2)) if (n == 0) return a;
    }

    /** The index after the element_value at bi. */
    final int skipValue(int bi) {
        switch (readU1(bi)) {
        case 'e': return bi + 5;
        case '@': return skipAnno(bi + 1);
        case '[':
            int n = readU2(bi + 1);
            for (bi += 3; n > 0; n--) bi = skipValue(bi);
            return bi;
        default: return bi + 3;
        }
    }

    /** The index after the annotation at bi. */
    final int skipAnno(int bi) {
        int n = readU2(bi + 2);
        for (bi += 4; n > 0; n--) bi = skipValue(bi + 2);
        return bi;
    }
}
