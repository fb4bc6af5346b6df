/*
 * Rewrites the bytecode of an injecta procedure into the code of an injected procedure. Each
 * injecta instruction is copied in order into the injected procedure's instruction buffer, with
 * these changes: argument locals become generated fields, other locals move above the injected
 * procedure's own, and constant-pool operands are copied into the injected bytecode's constants.
 * Calls on Injected are replaced by what Injected emits for that name, and returns are handled by
 * Injected. A first pass records old-to-new addresses in insAddrs; a second pass rewrites branch
 * and switch offsets from that map, and the catch table is copied through it.
 */
package impl.dorrilor.inject;

import java.lang.bytecode.AnnoArgs;
import java.lang.bytecode.Code;
import java.lang.bytecode.CodeCatchs;
import java.lang.bytecode.Constants;
import java.lang.bytecode.ExtBytecode;
import java.lang.bytecode.ExtCode;
import java.lang.bytecode.ExtCodeCatchs;
import java.lang.bytecode.ExtConstants;
import java.lang.bytecode.ExtField;
import java.lang.bytecode.ExtProcedure;
import java.lang.bytecode.Instruction;
import java.lang.bytecode.Opcode;
import java.lang.bytecode.Procedure;
import java.lang.reflect.Modifier;
import java.lang.reflect.ProcKind;
import java.util.Arrays;
import java.util.BytesOffset;
import java.util.Random;

import dorrilor.inject.AsStaticField;
import dorrilor.inject.InjectException;
import dorrilor.inject.Injected;
import dorrilor.inject.InjectingProc;

/**
 * @see #inject(Procedure, Injected, boolean)
 */
public final class InjectingProcImpl implements InjectingProc {

    /**
     * Factory for instances, since the constructor is private; it only forwards its two arguments.
     */
    public static final Provider<InjectingProcImpl> P = new Provider<InjectingProcImpl>() {

        @Override
        public InjectingProcImpl provide(Constants injectaCons, ExtBytecode injectedBytecode) {
            return new InjectingProcImpl(injectaCons, injectedBytecode);
        }
    };

    private final Constants injectaCons;
    private final ExtBytecode injectedBytecode;

    /**
     * Lazily sized cache from an injecta constant index to the index appended in the injected
     * constants; 0 marks one not yet copied, and the cache lives as long as this instance, so
     * repeated inject calls reuse earlier copies.
     */
    private int[] constIdx;
    /**
     * Source of the generated field names in appendFields.
     */
    private Random random;

    private InjectingProcImpl(Constants injectaCons, ExtBytecode injectedBytecode) {
        this.injectaCons = injectaCons;
        this.injectedBytecode = injectedBytecode;
        random = new Random();
    }

    @Override
    public Constants getInjectaConstants() {
        return injectaCons;
    }

    @Override
    public ExtBytecode getInjectedBytecode() {
        return injectedBytecode;
    }

    /**
     * Copies an injecta constant into the injected constants at most once and returns its new
     * index. Example: the first call for index 7 appends the constant and stores, say, 40 in
     * constIdx[7]; a later call for 7 returns 40 without appending.
     */
    private int toConstIdx(int injectaCi) {
        if (constIdx == null) constIdx = new int[injectaCons.getConN()];
        if (constIdx[injectaCi] == 0) constIdx[injectaCi] = injectedBytecode.getCons().appendConstant(injectaCons, injectaCi);
        return constIdx[injectaCi];
    }

    @Override
    public void inject(Procedure injecta, Injected injected, boolean isInsClone) throws InjectException {
        if (injectaCons == null) throw new InjectException("no injecta procedure found");
        if (injecta.getCons() != injectaCons) throw new InjectException("injecta procedure must be in injecta config");
        if (injecta.getKind().isMatching(ProcKind.CLASS)) {} else throw new InjectException("injecta procedure must be not-cinit static");
        if (injecta.getReturnTypeChar() != 'V') throw new InjectException("injecta procedure must return void");
        if (injected.getBytecode() != injectedBytecode) throw new InjectException("inconsistent bytecode of injected procedure");

        Code code = injecta.getCode();
        ExtProcedure injectedProc = injected.getProcedure();
        ExtCode injectedCode = injectedProc.getCode();
        Instruction ins = injected.getInstruction();
        // Output starts at address 0, matching the default 0 in insAddrs[0] that maps the first
        // injecta instruction.
        ins.addr = 0;

        // stackN starts from the injecta's own stack depth and grows by the extra slots the field
        // rewrites push.
        int a, stackN = code.getStackN();
        // One field per argument local, so argument reads and writes survive as field accesses in
        // the injected code.
        final int[] fieldCis = appendFields(injecta, injectedProc);
        // Indexed by old address and passed through Arrays.ensureN before each store.
        int[] insAddrs = new int[code.getAddrN() + injectedCode.getAddrN() + 256];
        // Decides whether non-static argument fields are reached through this (aload_0) or as
        // static fields.
        final boolean instance = injectedProc.getKind().isMatching(ProcKind.INSTANCE);

        for (int adN, ad=0; ad<code.getAddrN(); ad+=adN) {
        adN = code.readInsAddrN(ad);

        // opLocal returns -1 for a non-local instruction, 0 for a moved ordinary local, and a
        // positive count of extra stack slots for an argument turned into a field access.
        if ((a = opLocal(ad, instance, injecta, injected, fieldCis)) > 0) stackN += a;

        // The do-while(false) lets the first handler that claims the instruction skip the rest;
        // opCopy takes whatever is left.
        if (a >= 0) {} else do {
            if (opInjected(ad, injecta, injected)) break;

            if (opConstant(ad, code, ins)) break;

            opCopy(ad, adN, code, ins, injected);
        } while (false);

        // new address of the instruction following the one at ad
        insAddrs = Arrays.ensureN(insAddrs, ad+adN+1); insAddrs[ad+adN] = ins.addr;
        }

        // Checked after the first pass, once every instruction has gone through opInjected.
        if (injected.isNoInvoke()) throw new InjectException("injecta procedure must invoke injected procedure at least once");

        // Second pass: branch targets may lie ahead of the branch, so offsets are fixed only after
        // every new address is in insAddrs.
        for (int ad=0; ad<code.getAddrN(); ad+=code.readInsAddrN(ad)) {

        opJumpAddr(ad, code, ins, insAddrs);
        }

        // Argument locals now live in fields and take no slots; the remaining injecta locals sit
        // above the injected procedure's locals, as opLocal moved them.
        injectedCode.setLocalN(code.getLocalN() - injecta.getArgN() + injected.getLocalN());
        // Adds the injected procedure's own stack needs to the injecta depth plus the extra slots
        // from field rewrites.
        injectedCode.setStackN(stackN + injected.getStackNtotal());
        injectedCode.setIns(ins, isInsClone);

        CodeCatchs catchs = code.getCatchs(); ExtCodeCatchs injectedCatchs = injectedCode.getCatchs();
        // Begin, end and handler addresses are mapped through insAddrs, which also holds end
        // addresses because the first pass stores the address after each instruction; a catch type
        // of 0 stays 0 and any other is copied into the injected constants.
        for (int i=0; i<catchs.getCatchN(); ++i) {
            injectedCatchs.appendInfo(
                    insAddrs[catchs.getBeginAd(i)],
                    insAddrs[catchs.getEnd1Ad(i)],
                    insAddrs[catchs.getCatchAd(i)],
                    catchs.getTypeCi(i) > 0 ? toConstIdx(catchs.getTypeCi(i)) : 0);
        }
    }

    /**
     * Adds a field to the injected class for each injecta parameter and returns, per argument
     * local slot, the field's constant index, negated when the field is static. Parameters are
     * read from the injecta descriptor starting after '('. For a two-slot type only the first slot
     * gets an entry, since li advances by the slot count from Opcode.getLocalStackN; the other
     * slot stays 0.
     */
    private int[] appendFields(Procedure injecta, ExtProcedure injectedProc) {
        final int[] fieldCis = Arrays.newInts(injecta.getArgLocalN());
        if (fieldCis.length <= 0) return fieldCis;

        final ExtConstants cons = injectedBytecode.getCons();
        final byte[] name = new byte[8];
        // gi counts parameters for the annotation lookup, li counts local slots, bi walks the
        // descriptor bytes.
        int num, gi=0, li=0, bi=injectaCons.readUtfBegin(injecta.getDescCi())+1;

        while (li < fieldCis.length) {
            int bn = injecta.typeDescByteN(bi, injecta.end1Bi());

            // random field name "$ik$" + 4 letters, not yet in the constants
            do { num = random.nextInt();
                 name[0] = '$'; name[1] = 'i'; name[2] = 'k'; name[3] = '$';
                 // Each letter is one nibble of num plus 'a', so letters run from a to p. Example:
                 // low bits 0x3A1F give nibbles F, 1, A, 3, hence "$ik$pbkd"; a name already in
                 // the constants is drawn again.
                 for (int ni=4, si=0; ni<name.length; ++ni, si+=4) name[ni] = (byte)(((num >> si) & 0x0f) + 'a');
               } while (cons.searchUtf(name) >= 0);

            // The field's descriptor is the parameter's own type bytes, so the field has the
            // parameter's type.
            final int nameCi = cons.appendUtf(name), descCi = cons.appendUtf(new BytesOffset(injectaCons, bi, bi+bn));
            fieldCis[li] = cons.appendField(injectedBytecode.getHead().getClassCi(), cons.appendNameDesc(nameCi, descCi));

            int statical = 0;
            // The field is static when the injected procedure is static or the gi-th parameter
            // carries AsStaticField; the negated index carries this to writeFieldIns.
            if (injectedProc.getKind().isMatching(ProcKind.STATIC)
                    || AnnoArgs.searchAnno(injectaCons, injecta.getAnnoArgs(), gi, AsStaticField.class) >= 0) {
                statical = Modifier.STATIC; fieldCis[li] = -fieldCis[li];
            }

            final ExtField field = new ExtField(cons, null);
            field.setModifier(statical | Modifier.PRIVATE | Modifier.VOLATILE | Modifier.TRANSIENT);
            field.setNameCi(nameCi); field.setDescCi(descCi);
            injectedBytecode.getFields().appendField(field);

            li += Opcode.getLocalStackN((char)injectaCons.readS1(bi));
            bi += bn;
            ++gi;
        }

        return fieldCis;
    }

    /**
     * Rewrites one local-variable instruction, or returns -1 if it is not one. Locals past the
     * arguments keep their instruction but move up by the injected local count less the argument
     * slots: with 2 argument slots and 5 injected locals, local 3 becomes 6. Argument locals
     * become field reads, writes, or a read-add-write for iinc. The result is the count of extra
     * stack slots pushed.
     */
    private int opLocal(final int ad, final boolean instance, final Procedure injecta, final Injected injected, final int[] fieldCis) {
        Code code = injecta.getCode();
        boolean store = false, inc = false;
        short incV = 0;
        boolean wide = false;

        byte op = Opcode.getNormalLocalOp(code, ad);
        switch (op) {
        case 21: case 23: case 25:              break;                  // iload, fload, aload
        case 22: case 24:                       wide = true; break;     // lload, dload
        // Falls through so lstore and dstore are also handled as stores.
        case 55: case 57:                       wide = true;            // lstore, dstore
        case 54: case 56: case 58:              store = true; break;    // istore, fstore, astore
        // A plain iinc has its signed byte constant at ad+2; the wide form (first byte -60) has a
        // two-byte constant at ad+4.
        case -124:          incV = code.readInsS1(ad) != -60 ? code.readInsS1(ad+2): code.readInsS2(ad+4); inc = true; break; // iinc, wide iinc
        default:            return -1;
        }

        int index = Opcode.getLocalI(code, ad);

        if (index >= injecta.getArgLocalN()) {
            index += injected.getLocalN() - injecta.getArgLocalN();
            if (inc) injected.getInstruction().insWideInc(index, incV);
            else injected.getInstruction().insU1WU2(op, index);
            return 0;
        }

        if (inc) {
            // field = field + incV
            int stackN = writeFieldIns(fieldCis[index], false, instance, wide, injected);
            // The increment is pushed with sipush, one stack slot, which is why one is added to
            // the result.
            injected.getInstruction().insU2((byte) 17, incV);  // sipush
            injected.getInstruction().ins0((byte) 96);         // iadd
            stackN += writeFieldIns(fieldCis[index], true, instance, wide, injected);
            return stackN + 1;
        }

        return writeFieldIns(fieldCis[index], store, instance, wide, injected);
    }

    /**
     * Emits the access for one argument field and returns the extra stack slots it needs. The
     * static path needs none; the instance path pushes this (1). For a store the value must sit
     * above this: swap does it for one-slot values, while for two-slot values dup_x2 copies this
     * below the value and pop drops the top copy, needing one more slot (2 in all).
     */
    private int writeFieldIns(final int fieldCi, final boolean store, final boolean instance, final boolean wide, final Injected injected) {
        final Instruction ins = injected.getInstruction(); int stackN = 0;
        // A negative index marks a static field; Math.abs restores the real constant index.
        if (fieldCi < 0 || !instance) ins.insU2(store ? (byte) -77 : Opcode.getstatic, Math.abs(fieldCi)); // putstatic : getstatic
        else {
            ins.ins0(Opcode.aload_0);
            if (store) {
                if (wide) { ins.ins0((byte) 91); ins.ins0((byte) 87); ++stackN; } // dup_x2, pop
                else ins.ins0((byte) 95);                               // swap
            }
            ins.insU2(store ? Opcode.putfield : Opcode.getfield, fieldCi);
            ++stackN;
        }
        return stackN;
    }

    /**
     * Claims an invokestatic whose owner class is Injected and lets the injected object emit code
     * for the called method's name in place of the call; any other instruction returns false.
     */
    private boolean opInjected(final int ad, final Procedure injecta, final Injected injected) throws InjectException {
        if (injecta.getCode().readInsS1(ad) != Opcode.invokestatic) return false;
        int ci = injecta.getCode().readInsU2(ad+1); if (!injectaCons.equalsUtf(
        injectaCons.readCprocClass(ci), Injected.class.getInternalUtf())) return false;
        ci = injectaCons.readCprocName(ci);
        injected.injectByName(injectaCons.readUtfBytes(ci));
        return true;
    }

    /**
     * Copies instructions with a constant-pool operand, replacing the operand with the index from
     * toConstIdx; returns false for all others.
     */
    private boolean opConstant(final int ad, final Code code, final Instruction ins) {
        switch (code.readInsS1(ad)) {
        default:                                    return false;
        case -78: case -77: case -76: case -75:     // getstatic, putstatic, getfield, putfield
        case -74: case -73: case -72:               // invokevirtual, invokespecial, invokestatic
        case -69: case -67: case -64: case -63:     // new, anewarray, checkcast, instanceof
        case 19: case 20:                           // ldc_w, ldc2_w
                            ins.insU2(code.readInsS1(ad), toConstIdx(code.readInsU2(ad+1))); break;
        // The byte at ad+3 is passed on unchanged with the remapped index.
        case -71:           ins.insIproc(toConstIdx(code.readInsU2(ad+1)), code.readInsU1(ad+3)); break; // invokeinterface
        // The dimensions byte is copied after the remapped index.
        case -59:           ins.insU2((byte) -59, toConstIdx(code.readInsU2(ad+1))); ins.copyFrom(code, ad+3, 1); break; // multianewarray
        // The remapped index may not fit ldc's single byte, so ldc is always written as the
        // two-byte ldc_w.
        case 18:            ins.insU2((byte) 19, toConstIdx(code.readInsU1(ad+1))); break;             // ldc as ldc_w
        }
        return true;
    }

    /**
     * Copies every other instruction byte for byte; return and the two switch instructions get
     * special handling.
     */
    private void opCopy(final int ad, final int adN, final Code code, final Instruction ins, final Injected injected) throws InjectException {
        final byte op = code.readInsS1(ad);
        switch (op) {
        default:            ins.copyFrom(code, ad, adN); break;
        // A return leaves the injected procedure as returnDefault() does before the first invoke,
        // and as returns() does after it.
        case Opcode._return: if (injected.isNoInvoke()) injected.iReturnDefault(); else injected.iReturns(); break;
        case -86:
        case -85:           { // tableswitch, lookupswitch: realign the operands to 4 bytes
                            // Padding depends on the new address: the opcode is written, zeros
                            // follow until ins.addr is a multiple of 4, then the operands are
                            // copied from the old aligned start, skipping the old padding.
                            // Example: ad=5 gives h=3, operands at 8; if the opcode lands at new
                            // address 9, two zero bytes follow.
                            ins.ins0(op); while ((ins.addr & 3) != 0) ins.ins0((byte) 0); final int
                                                        h = 4-(ad&3); ins.copyFrom(code, ad+h, adN-h); break; } }
    }

    /**
     * New relative offset: new address of the old target ad+diff minus new address of the branch.
     * Example: a branch at 10 with offset 6 targets 16; if they moved to 14 and 25, the new offset
     * is 11.
     */
    private int iAdDiff(final int ad, final int diff, final int[] insAddrs) { return (insAddrs[ad+diff] - insAddrs[ad]); }

    /**
     * Overwrites offsets in instructions already copied at insAddrs[ad], using the same operand
     * layout the first pass wrote.
     */
    private void opJumpAddr(final int ad, final Code code, final Instruction ins, final int[] insAddrs) {
        switch (code.readInsS1(ad)) { default: break;
        case -103:  case -102:  case -101:  case -100:  case -99:   case -98:   // ifeq .. ifle
        case -97:   case -96:   case -95:   case -94:   case -93:   case -92:   // if_icmpeq .. if_icmple
        case -91:   case -90:                                                   // if_acmpeq, if_acmpne
        case -89:   case -88:                                                   // goto, jsr
        case -58:   case -57:                                                   // ifnull, ifnonnull
                    // Two-byte offsets sit right after the opcode; the new offset is cast to
                    // short.
                    ins.writeS2(insAddrs[ad]+1, (short)iAdDiff(ad, code.readInsS2(ad+1), insAddrs)); break;
        case -56:   case -55:                                                   // goto_w, jsr_w
                    ins.writeS4(insAddrs[ad]+1, iAdDiff(ad, code.readInsS4(ad+1), insAddrs)); break;

        case -86:   { // tableswitch: default, low, high, offsets
                    // i and j are the aligned operand starts in the old and new code, matching the
                    // padding opCopy wrote.
                    int i = ad+4-(ad&3);
                    int j = insAddrs[ad]+4-(insAddrs[ad]&3);
                    ins.writeS4(j, iAdDiff(ad, code.readInsS4(i), insAddrs));
                    // Entry count is high - low + 1, read from the old code; the offsets follow
                    // default, low and high.
                    int n = code.readInsS4(i+8) - code.readInsS4(i+4) + 1;
                    i+=12; j+=12;
                    while (n > 0) { ins.writeS4(j, iAdDiff(ad, code.readInsS4(i), insAddrs)); --n; i+=4; j+=4; }
                    break; }
        case -85:   { // lookupswitch: default, npairs, (match, offset) pairs
                    int i = ad+4-(ad&3);
                    int j = insAddrs[ad]+4-(insAddrs[ad]&3);
                    ins.writeS4(j, iAdDiff(ad, code.readInsS4(i), insAddrs));
                    // Pairs follow default and npairs; i+12 points at the first pair's offset, and
                    // each step of 8 skips the match value.
                    int n = code.readInsU4(i+4);
                    i+=12; j+=12;
                    while (n > 0) { ins.writeS4(j, iAdDiff(ad, code.readInsS4(i), insAddrs)); --n; i+=8; j+=8; }
                    break; }
        }
    }
}
