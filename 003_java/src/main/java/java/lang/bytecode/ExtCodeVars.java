/*
 * An editable LocalVariableTable or LocalVariableTypeTable of a Code attribute: per entry the
 * range of addresses where a local variable is live, its name, descriptor (or signature) and
 * local index.
 */
package java.lang.bytecode;

public final class ExtCodeVars extends Table {

    /** A copy of the table attribute at bi of c. */
    ExtCodeVars(Code c, int bi) {
        super(c, bi + 6, 10, true);
        nameCi = c.readU2(bi);
    }

    public int getVarN() {
        return n;
    }

    public int getBeginAd(int i) {
        return get(i, 0);
    }

    /** The count of addresses where variable i is live. */
    public int getAdN(int i) {
        return get(i, 1);
    }

    public int getEnd1Ad(int i) {
        return get(i, 0) + get(i, 1);
    }

    public int getNameCi(int i) {
        return get(i, 2);
    }

    public int getDescCi(int i) {
        return get(i, 3);
    }

    public int getLocal(int i) {
        return get(i, 4);
    }

    public void setInfo(int i, int beginAd, int adN, int nameCi, int descCi, int local) {
        set(i, 0, beginAd);
        set(i, 1, adN);
        set(i, 2, nameCi);
        set(i, 3, descCi);
        set(i, 4, local);
    }

    public void appendInfo(int beginAd, int adN, int nameCi, int descCi, int local) {
        setInfo(append(), beginAd, adN, nameCi, descCi, local);
    }
}
