/*
 * An editable field: its access flags, name and descriptor; its attributes stay those of the
 * field it copies.
 */
package java.lang.bytecode;

public final class ExtField extends Field {

    /** A copy of src (EMPTY for null), for the pool cons that holds its constants. */
    public ExtField(ExtConstants cons, Field src) {
        super(src == null ? EMPTY : src);
    }

    public void setModifier(int m) {
        modifier = m;
    }

    public void setNameCi(int ci) {
        nameCi = ci;
    }

    public void setDescCi(int ci) {
        descCi = ci;
    }
}
