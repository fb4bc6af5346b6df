/*
 * An annotation in a class file: its type and its properties (element-value pairs).
 */
package java.lang.bytecode;

public class Annotation extends Element {

    /** The index of each property. */
    final int[] propBis;

    /** The annotation at bi of e. */
    Annotation(Element e, int bi) {
        super(e.array(), e.base, true);
        propBis = new int[readU2(bi + 2)];
        bi += 4;
        for (int i = 0; i < propBis.length; i++) {
            propBis[i] = bi;
            bi = skipValue(bi + 2);
        }
        end1 = bi;
    }

    public int getPropN() {
        return propBis.length;
    }

    /** The Utf8 index of the name of property i. */
    public int getPropNameCi(int i) {
        return readU2(propBis[i]);
    }

    /** The index of the value (element_value, its tag first) of property i. */
    public int getPropValueBi(int i) {
        return propBis[i] + 2;
    }
}
