/*
 * A builder of instructions: appends them at addr, growing its array, and patches jump and switch
 * offsets. As a Bytes it covers the instructions built so far, 0 to addr.
 */
package java.lang.bytecode;

import java.util.Arrays;
import java.util.Bytes;

public class Instruction extends Bytes {

    /** The address of the next instruction. */
    public int addr;

    public Instruction() {
        this(64);
    }

    /** A builder with room for n bytes at first. */
    public Instruction(int n) {
        super(new byte[Math.max(n, 16)], false);
    }

    @Override
    public int arrayBegin() {
        return 0;
    }

    @Override
    public int length() {
        return addr;
    }

    @Override
    public int arrayEnd1() {
        return addr;
    }

    /** The array itself, which holds the instructions from index 0. */
    @Override
    public byte[] getArray() {
        return bytes;
    }

    /** Grows the array to at least n bytes. */
    public void ensureN(int n) {
        if (n > bytes.length) bytes = Arrays.copyOf(bytes, Math.max(n, 2 * bytes.length));
    }

    /** Grows the array to hold n more bytes after addr. */
    public void reserveN(int n) {
        ensureN(addr + n);
    }

    public void writeS2(int ad, int v) {
        ensureN(ad + 2);
        writeS2(bytes, ad, v);
    }

    public void writeS4(int ad, int v) {
        ensureN(ad + 4);
        writeS4(bytes, ad, v);
    }

    public void writeU4(int ad, int v) {
        writeS4(ad, v);
    }

    private void u2(int v) {
        writeS2(addr, v);
        addr += 2;
    }

    private void u4(int v) {
        writeS4(addr, v);
        addr += 4;
    }

    /** An instruction of opcode op alone. */
    public void ins0(byte op) {
        reserveN(1);
        bytes[addr++] = op;
    }

    /** op and a 1-byte operand. */
    public void insS1(byte op, int v) {
        ins0(op);
        ins0((byte) v);
    }

    /** op and a 2-byte operand. */
    public void insS2(byte op, int v) {
        ins0(op);
        u2(v);
    }

    public void insU2(byte op, int v) {
        insS2(op, v);
    }

    /** op and a 4-byte operand. */
    public void insS4(byte op, int v) {
        ins0(op);
        u4(v);
    }

    /** A local-variable instruction op of local i, widened when i is past 255. */
    public void insU1WU2(byte op, int i) {
        if (i <= 255) insS1(op, i);
        else {
            ins0((byte) -60);
            insS2(op, i);
        }
    }

    /** A wide iinc of local i by v. */
    public void insWideInc(int i, int v) {
        ins0((byte) -60);
        insS2((byte) -124, i);
        u2(v);
    }

    /** invokeinterface of InterfaceMethodref ci with argument slots argN, the receiver's included. */
    public void insIproc(int ci, int argN) {
        insS2((byte) -71, ci);
        ins0((byte) argN);
        ins0((byte) 0);
    }

    /** A jump op whose offset jumpTo sets later; returns the tag for jumpTo. */
    public int insJump2(byte op) {
        int ad = addr;
        insS2(op, 0);
        return ad;
    }

    /** Makes the jump of tag go to addr. */
    public void jumpTo(int tag) {
        writeS2(tag + 1, addr - tag);
    }

    /** A tableswitch of low to high whose targets switchTableTo sets later; returns the tag. */
    public long insSwitchTable(int low, int high) {
        int ad = addr;
        ins0((byte) -86);
        while ((addr & 3) != 0) ins0((byte) 0);
        int t = addr;
        u4(0);
        u4(low);
        u4(high);
        for (int i = low; i <= high; i++) u4(0);
        return (long) ad << 32 | t;
    }

    /** Makes case i (0 for low) of the tableswitch of tag, or its default for -1, go to addr. */
    public void switchTableTo(long tag, int i) {
        int ad = (int) (tag >>> 32), t = (int) tag;
        writeS4(i < 0 ? t : t + 12 + 4 * i, addr - ad);
    }

    /** Appends a copy of the n bytes of code at ad. */
    public void copyFrom(Code code, int ad, int n) {
        reserveN(n);
        code.copyTo(code.getAddr0Bi() + ad, bytes, addr, n);
        addr += n;
    }

    /** Copies the n bytes at ad to dstAd of dst, without moving dst.addr. */
    public void copyTo(int ad, Instruction dst, int dstAd, int n) {
        dst.ensureN(dstAd + n);
        System.arraycopy(bytes, ad, dst.bytes, dstAd, n);
    }

    private static String wrapper(Class<?> c) {
        String n = c.getName();
        return "java/lang/" + (c == int.class ? "Integer" : c == char.class ? "Character"
                : Character.toUpperCase(n.charAt(0)) + n.substring(1));
    }

    private static char typeChar(Class<?> c) {
        return c == boolean.class ? 'Z' : c == long.class ? 'J' : Character.toUpperCase(c.getName().charAt(0));
    }

    private static int classCi(ExtConstants cons, String internal) {
        return cons.putClass(cons.putUtf(Element.chars2Utf(internal)));
    }

    private static int nameDesc(ExtConstants cons, String name, String desc) {
        return cons.putNameDesc(cons.putUtf(Element.chars2Utf(name)), cons.putUtf(Element.chars2Utf(desc)));
    }

    /** Pushes the Class object of c: Integer.TYPE and the like for a primitive type. */
    public void insLoad(ExtConstants cons, Class<?> c) {
        if (c.isPrimitive())
            insS2((byte) -78, cons.putField(classCi(cons, wrapper(c)), nameDesc(cons, "TYPE", "Ljava/lang/Class;")));
        else insS2((byte) 19, classCi(cons, c.getName().replace('.', '/')));
    }

    /** Boxes the value of primitive type c on the stack; nothing for a reference type. */
    public void insBoxing(ExtConstants cons, Class<?> c) {
        if (!c.isPrimitive()) return;
        String w = wrapper(c);
        insS2((byte) -72, cons.putCproc(classCi(cons, w), nameDesc(cons, "valueOf", "(" + typeChar(c) + ")L" + w + ";")));
    }

    /** Casts the reference on the stack to c, unboxing it for a primitive type c. */
    public void insUnboxingNarrow(ExtConstants cons, Class<?> c) {
        if (c == Object.class) return;
        if (!c.isPrimitive()) {
            insS2((byte) -64, classCi(cons, c.getName().replace('.', '/')));
            return;
        }
        int ci = classCi(cons, wrapper(c));
        insS2((byte) -64, ci);
        insS2((byte) -74, cons.putCproc(ci, nameDesc(cons, c.getName() + "Value", "()" + typeChar(c))));
    }
}
