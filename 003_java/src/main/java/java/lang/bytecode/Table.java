/*
 * A counted table of entries of u2 values, as the exception, line-number, local-variable and
 * exception-list tables of a class file are; an editable one holds an array of its own.
 */
package java.lang.bytecode;

import java.util.Arrays;

abstract class Table extends Element {

    /** The byte count of an entry. */
    final int entryN;
    /** The index of the first entry, and the entry count. */
    int begin, n;
    /** The Utf8 index of the attribute's name, for a table that is an attribute. */
    int nameCi;

    /** The table of e whose count is at bi (an empty one for null e); own: copied to edit it. */
    Table(Element e, int bi, int entryN, boolean own) {
        super(e == null ? new byte[2] : e.array(), e == null ? 0 : e.base, true);
        this.entryN = entryN;
        n = readU2(bi);
        begin = bi + 2;
        end1 = begin + n * entryN;
        if (own) {
            bytes = Arrays.copyOfRange(bytes, base + begin, base + end1);
            base = begin = 0;
            end1 = n * entryN;
        }
    }

    final int get(int i, int k) {
        return readU2(begin + i * entryN + 2 * k);
    }

    final void set(int i, int k, int v) {
        writeU2(bytes, base + begin + i * entryN + 2 * k, v);
    }

    /** Adds an entry of zeros and returns its index. */
    final int append() {
        if (end1 + entryN > bytes.length) bytes = Arrays.copyOf(bytes, 2 * end1 + 4 * entryN);
        end1 += entryN;
        return n++;
    }
}
