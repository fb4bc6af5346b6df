/*
 * JVM opcodes: the ones the code generators name, the typed load, store, return and default
 * opcodes, the normal form of the local-variable instructions, instruction lengths and mnemonics.
 */
package java.lang.bytecode;

public final class Opcode {

    private Opcode() {}

    public static final byte aconst_null = 1, aload_0 = 42, aload_1 = 43, dup = 89, areturn = -80,
            _return = -79, getstatic = -78, getfield = -76, putfield = -75, invokevirtual = -74,
            invokespecial = -73, invokestatic = -72, _new = -69, athrow = -65, checkcast = -64,
            ifnull = -58;

    /** The length of each instruction by opcode; 0 for tableswitch, lookupswitch and wide. */
    static final String LENS = "1111111111111111232332222211111111111111111111111111112222211111111111"
            + "1111111111111111111111111111111111111111111111111111111111111131111111"
            + "11111111111113333333333333333200111111333333355323113311043355";

    private static final String[] NAMES = ("nop aconst_null iconst_m1 iconst_0 iconst_1 iconst_2 iconst_3"
            + " iconst_4 iconst_5 lconst_0 lconst_1 fconst_0 fconst_1 fconst_2 dconst_0 dconst_1 bipush sipush"
            + " ldc ldc_w ldc2_w iload lload fload dload aload iload_0 iload_1 iload_2 iload_3 lload_0 lload_1"
            + " lload_2 lload_3 fload_0 fload_1 fload_2 fload_3 dload_0 dload_1 dload_2 dload_3 aload_0"
            + " aload_1 aload_2 aload_3 iaload laload faload daload aaload baload caload saload istore lstore"
            + " fstore dstore astore istore_0 istore_1 istore_2 istore_3 lstore_0 lstore_1 lstore_2 lstore_3"
            + " fstore_0 fstore_1 fstore_2 fstore_3 dstore_0 dstore_1 dstore_2 dstore_3 astore_0 astore_1"
            + " astore_2 astore_3 iastore lastore fastore dastore aastore bastore castore sastore pop pop2"
            + " dup dup_x1 dup_x2 dup2 dup2_x1 dup2_x2 swap iadd ladd fadd dadd isub lsub fsub dsub imul lmul"
            + " fmul dmul idiv ldiv fdiv ddiv irem lrem frem drem ineg lneg fneg dneg ishl lshl ishr lshr"
            + " iushr lushr iand land ior lor ixor lxor iinc i2l i2f i2d l2i l2f l2d f2i f2l f2d d2i d2l d2f"
            + " i2b i2c i2s lcmp fcmpl fcmpg dcmpl dcmpg ifeq ifne iflt ifge ifgt ifle if_icmpeq if_icmpne"
            + " if_icmplt if_icmpge if_icmpgt if_icmple if_acmpeq if_acmpne goto jsr ret tableswitch"
            + " lookupswitch ireturn lreturn freturn dreturn areturn return getstatic putstatic getfield"
            + " putfield invokevirtual invokespecial invokestatic invokeinterface invokedynamic new newarray"
            + " anewarray arraylength athrow checkcast instanceof monitorenter monitorexit wide"
            + " multianewarray ifnull ifnonnull goto_w jsr_w").split(" ");

    /** 0 for the int-like types, 1 long, 2 float, 3 double, 4 reference, 5 void. */
    private static int typeI(char t) {
        switch (t) {
        case 'J': return 1;
        case 'F': return 2;
        case 'D': return 3;
        case 'L': case '[': return 4;
        case 'V': return 5;
        default: return 0;
        }
    }

    /** The local or stack slots that a value of type char t takes: 2 for J and D, 0 for V, else 1. */
    public static int getLocalStackN(char t) {
        return t == 'J' || t == 'D' ? 2 : t == 'V' ? 0 : 1;
    }

    /** iload, lload, fload, dload or aload for type char t. */
    public static byte getLoadOp(char t) {
        return (byte) (21 + typeI(t));
    }

    /** istore, lstore, fstore, dstore or astore for type char t. */
    public static byte getStoreOp(char t) {
        return (byte) (54 + typeI(t));
    }

    /** ireturn, lreturn, freturn, dreturn, areturn or return for type char t. */
    public static byte getReturnOp(char t) {
        return (byte) (172 + typeI(t));
    }

    /** The instruction that pushes the default value of type char t: iconst_0 .. aconst_null. */
    public static byte getDefaultConstOp(char t) {
        return (byte) "\3\11\13\16\1".charAt(typeI(t));
    }

    /**
     * The opcode of the instruction at ad, with the local-variable ones in normal form: iload_2
     * gives iload, astore_0 astore, and wide gives the widened opcode.
     */
    public static byte getNormalLocalOp(Code code, int ad) {
        int op = code.readInsU1(ad);
        if (op == 196) op = code.readInsU1(ad + 1);
        else if (op >= 26 && op <= 45) op = 21 + (op - 26 >> 2);
        else if (op >= 59 && op <= 78) op = 54 + (op - 59 >> 2);
        return (byte) op;
    }

    /** The local index of the local-variable instruction at ad. */
    public static int getLocalI(Code code, int ad) {
        int op = code.readInsU1(ad);
        if (op == 196) return code.readInsU2(ad + 2);
        if (op >= 26 && op <= 45) return op - 26 & 3;
        if (op >= 59 && op <= 78) return op - 59 & 3;
        return code.readInsU1(ad + 1);
    }

    /** The instruction at ad in a readable form, for printing. */
    static String toChars(Code code, int ad, Constants cons) {
        int op = code.readInsU1(ad);
        String s = op < NAMES.length ? NAMES[op] : "op" + op;
        switch (op) {
        case 18:
            return s + ' ' + cons.readChars(code.readInsU1(ad + 1));
        case 19: case 20: case 178: case 179: case 180: case 181: case 182: case 183: case 184:
        case 185: case 186: case 187: case 189: case 192: case 193: case 197:
            return s + ' ' + cons.readChars(code.readInsU2(ad + 1));
        case 153: case 154: case 155: case 156: case 157: case 158: case 159: case 160: case 161:
        case 162: case 163: case 164: case 165: case 166: case 167: case 168: case 198: case 199:
            return s + " -> " + (ad + code.readInsS2(ad + 1));
        case 200: case 201:
            return s + " -> " + (ad + code.readInsS4(ad + 1));
        }
        StringBuilder b = new StringBuilder(s);
        for (int i = 1, n = code.readInsAddrN(ad); i < n; i++) b.append(' ').append(code.readInsS1(ad + i));
        return b.toString();
    }
}
