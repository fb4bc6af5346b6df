/*
 * A field of a class file: its access flags, name, descriptor and attributes.
 */
package java.lang.bytecode;

public class Field extends Element {

    /** A field of nothing, to begin a new ExtField from. */
    public static final Field EMPTY = new Field(new byte[2]);

    int modifier, nameCi, descCi, attrBi;

    private Field(byte[] b) {
        super(b, 0, true);
        end1 = 2;
    }

    /** The field at bi of e. */
    Field(Element e, int bi) {
        super(e.array(), e.base, true);
        modifier = readU2(bi);
        nameCi = readU2(bi + 2);
        descCi = readU2(bi + 4);
        attrBi = bi + 6;
        end1 = skipAttrs(attrBi);
    }

    /** A copy of f, on the same bytes. */
    Field(Field f) {
        super(f.array(), f.base, true);
        modifier = f.modifier;
        nameCi = f.nameCi;
        descCi = f.descCi;
        attrBi = f.attrBi;
        end1 = f.end1;
    }
}
