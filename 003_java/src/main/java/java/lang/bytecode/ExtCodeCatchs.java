/*
 * An editable exception table of a Code attribute.
 */
package java.lang.bytecode;

public final class ExtCodeCatchs extends CodeCatchs {

    /** A copy of src, or an empty table for null. */
    ExtCodeCatchs(CodeCatchs src) {
        super(src, src == null ? 0 : src.begin - 2, true);
    }

    public void setInfo(int i, int beginAd, int end1Ad, int catchAd, int typeCi) {
        set(i, 0, beginAd);
        set(i, 1, end1Ad);
        set(i, 2, catchAd);
        set(i, 3, typeCi);
    }

    public void appendInfo(int beginAd, int end1Ad, int catchAd, int typeCi) {
        setInfo(append(), beginAd, end1Ad, catchAd, typeCi);
    }
}
