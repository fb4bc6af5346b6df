/*
 * An editable Code attribute: the limits, the instructions (set whole from an Instruction), the
 * exception table and the line and local-variable tables. A StackMapTable is dropped: code
 * written by this library carries no frames.
 */
package java.lang.bytecode;

import java.util.Arrays;

public final class ExtCode extends Code {

    /** The Code copied, for its other attributes; null for new code. */
    final Code src;
    ExtCodeLines lines;
    ExtCodeVars vars, varSigns;

    /** A copy of src, or empty code for null. */
    ExtCode(ExtConstants cons, Code src) {
        super(src == null ? new byte[0]
            : Arrays.copyOfRange(src.array(), src.base + src.addr0Bi, src.base + src.addr0Bi + src.addrN));
        this.src = src;
        catchs = new ExtCodeCatchs(src == null ? null : src.catchs);
        if (src == null) {
            nameCi = cons.putUtf(ATTR_NAMES[CODE]);
            return;
        }
        nameCi = src.nameCi;
        stackN = src.stackN;
        localN = src.localN;
        addrN = end1 = src.addrN;
        for (int n = src.readU2(src.attrBi), a = src.attrBi + 2; n > 0; n--, a += 6 + src.readS4(a + 2)) {
            switch (attrOf(cons, src.readU2(a))) {
            case LINES: lines = new ExtCodeLines(src, a); break;
            case VARS: vars = new ExtCodeVars(src, a); break;
            case VAR_SIGNS: varSigns = new ExtCodeVars(src, a); break;
            }
        }
    }

    @Override
    public ExtCodeCatchs getCatchs() {
        return (ExtCodeCatchs) catchs;
    }

    /** The LineNumberTable, or null. */
    public ExtCodeLines getLines() {
        return lines;
    }

    /** The LocalVariableTable, or null. */
    public ExtCodeVars getVars() {
        return vars;
    }

    /** The LocalVariableTypeTable, or null. */
    public ExtCodeVars getVarSigns() {
        return varSigns;
    }

    public void setLocalN(int n) {
        localN = n;
    }

    public void setStackN(int n) {
        stackN = n;
    }

    /** Makes ins, 0 to ins.addr, the instructions; clone: copy them rather than share ins' array. */
    public void setIns(Instruction ins, boolean clone) {
        bytes = clone ? Arrays.copyOf(ins.getArray(), ins.addr) : ins.getArray();
        addrN = end1 = ins.addr;
    }
}
