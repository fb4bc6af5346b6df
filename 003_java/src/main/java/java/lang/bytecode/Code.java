/*
 * The Code attribute of a procedure: the limits of stack and locals, the instructions, read by
 * address (ad, 0 at the first instruction), and the exception table.
 */
package java.lang.bytecode;

public class Code extends Element {

    int nameCi, stackN, localN, addr0Bi, addrN, attrBi;
    CodeCatchs catchs;

    /** The Code attribute at bi of e. */
    Code(Element e, int bi) {
        super(e.array(), e.base, true);
        nameCi = readU2(bi);
        stackN = readU2(bi + 6);
        localN = readU2(bi + 8);
        addrN = readS4(bi + 10);
        addr0Bi = bi + 14;
        catchs = new CodeCatchs(this, addr0Bi + addrN, false);
        attrBi = catchs.end1;
        end1 = skipAttrs(attrBi);
    }

    /** Code of the instructions b, with nothing else parsed. */
    Code(byte[] b) {
        super(b, 0, true);
    }

    /** The maximum depth of the operand stack. */
    public int getStackN() {
        return stackN;
    }

    /** The count of local variables, those of the arguments included. */
    public int getLocalN() {
        return localN;
    }

    /** The byte count of the instructions. */
    public int getAddrN() {
        return addrN;
    }

    /** The index of the instruction at address 0. */
    public int getAddr0Bi() {
        return addr0Bi;
    }

    public CodeCatchs getCatchs() {
        return catchs;
    }

    public byte readInsS1(int ad) {
        return readS1(addr0Bi + ad);
    }

    public int readInsU1(int ad) {
        return readU1(addr0Bi + ad);
    }

    public short readInsS2(int ad) {
        return readS2(addr0Bi + ad);
    }

    public int readInsU2(int ad) {
        return readU2(addr0Bi + ad);
    }

    public int readInsS4(int ad) {
        return readS4(addr0Bi + ad);
    }

    public int readInsU4(int ad) {
        return readU4(addr0Bi + ad);
    }

    /** The byte count of the instruction at ad. */
    public int readInsAddrN(int ad) {
        int op = readInsU1(ad), n = op < Opcode.LENS.length() ? Opcode.LENS.charAt(op) - '0' : 1;
        if (n > 0) return n;
        if (op == 196) return readInsU1(ad + 1) == 132 ? 6 : 4;
        int a = (ad & ~3) + 4;
        return op == 170 ? a - ad + 12 + 4 * (readInsS4(a + 8) - readInsS4(a + 4) + 1)
                         : a - ad + 8 + 8 * readInsS4(a + 4);
    }
}
