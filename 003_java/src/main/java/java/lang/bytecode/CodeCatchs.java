/*
 * The exception table of a Code attribute: per entry the handled range of addresses, the
 * handler's address and the caught class.
 */
package java.lang.bytecode;

public class CodeCatchs extends Table {

    CodeCatchs(Element e, int bi, boolean own) {
        super(e, bi, 8, own);
    }

    public int getCatchN() {
        return n;
    }

    /** The first address that entry i covers. */
    public int getBeginAd(int i) {
        return get(i, 0);
    }

    /** The address after the last one that entry i covers. */
    public int getEnd1Ad(int i) {
        return get(i, 1);
    }

    /** The address of the handler of entry i. */
    public int getCatchAd(int i) {
        return get(i, 2);
    }

    /** The Class index of the class entry i catches; 0 for any. */
    public int getTypeCi(int i) {
        return get(i, 3);
    }
}
