/*
 * An editable LineNumberTable of a Code attribute: per entry the address where a source line
 * begins.
 */
package java.lang.bytecode;

public final class ExtCodeLines extends Table {

    /** A copy of the LineNumberTable attribute at bi of c. */
    ExtCodeLines(Code c, int bi) {
        super(c, bi + 6, 4, true);
        nameCi = c.readU2(bi);
    }

    public int getLineN() {
        return n;
    }

    public int getBeginAd(int i) {
        return get(i, 0);
    }

    public int getLine(int i) {
        return get(i, 1);
    }

    public void setInfo(int i, int beginAd, int line) {
        set(i, 0, beginAd);
        set(i, 1, line);
    }

    public void appendInfo(int beginAd, int line) {
        setInfo(append(), beginAd, line);
    }
}
