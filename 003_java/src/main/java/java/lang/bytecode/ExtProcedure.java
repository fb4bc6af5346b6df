/*
 * An editable procedure: its access flags, name, descriptor, code and thrown exceptions; its other
 * attributes stay those of the procedure it copies.
 */
package java.lang.bytecode;

public final class ExtProcedure extends Procedure {

    /** The Exceptions attribute: the Class indexes of the exceptions a procedure declares. */
    public static final class Exceptions extends Table {

        Exceptions(Procedure p, int bi) {
            super(p, bi + 6, 2, true);
            nameCi = p.readU2(bi);
        }

        Exceptions(ExtConstants cons) {
            super(null, 0, 2, true);
            nameCi = cons.putUtf(ATTR_NAMES[EXCEPTIONS]);
        }

        public void appendException(int classCi) {
            set(append(), 0, classCi);
        }
    }

    Exceptions exceptions;

    /** A copy of src (EMPTY for null), its constants in cons. */
    public ExtProcedure(ExtConstants cons, Procedure src) {
        super(src == null ? EMPTY : src);
        this.cons = cons;
        if (code != null) code = new ExtCode(cons, code);
        if (exceptionsBi > 0) exceptions = new Exceptions(this, exceptionsBi);
    }

    @Override
    public ExtConstants getCons() {
        return (ExtConstants) cons;
    }

    /** The code; new code for a procedure that is neither abstract nor native and has none yet. */
    @Override
    public ExtCode getCode() {
        if (code == null && (modifier & 0x500) == 0) code = new ExtCode(getCons(), null);
        return (ExtCode) code;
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

    /** The exceptions the procedure declares, added when it has none. */
    public Exceptions getExceptions() {
        if (exceptions == null) exceptions = new Exceptions(getCons());
        return exceptions;
    }
}
