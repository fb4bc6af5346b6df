/*
 * An editable class file: a copy of a Bytecode whose constant pool, head, fields, procedures and
 * code can change, written anew by normalizeTo. What it writes is of version 50 at most (a later
 * version is lowered to 50) and has no StackMapTable, since edited code carries no frames; the
 * access flags are written as they are, bit 15 (the injected mark) included.
 */
package java.lang.bytecode;

import java.io.Formatable;
import java.util.Arrays;

public final class ExtBytecode extends Bytecode {

    public static final class ExtHead extends Head {

        ExtHead(Head h) {
            super(h);
        }

        public void setModifier(int m) {
            modifier = m;
        }

        public void setClassCi(int ci) {
            classCi = ci;
        }

        public void setSuperCi(int ci) {
            superCi = ci;
        }

        public void appendInterface(int classCi) {
            if (ifN == ifs.length) ifs = Arrays.copyOf(ifs, 2 * ifN + 2);
            ifs[ifN++] = classCi;
        }
    }

    public static final class ExtProcs extends Procs {

        @Override
        public ExtProcedure getProc(int i) {
            return (ExtProcedure) super.getProc(i);
        }

        public void appendProc(ExtProcedure p) {
            if (n == ps.length) ps = Arrays.copyOf(ps, 2 * n + 4);
            ps[n++] = p;
        }
    }

    public static final class ExtFields {
        ExtField[] fs = new ExtField[4];
        int n;

        public void appendField(ExtField f) {
            if (n == fs.length) fs = Arrays.copyOf(fs, 2 * n);
            fs[n++] = f;
        }
    }

    private final ExtFields extFields = new ExtFields();

    /** A copy of src to edit. */
    public ExtBytecode(Bytecode src) {
        super(src);
        ExtConstants c = new ExtConstants(src.cons);
        cons = c;
        head = new ExtHead(src.head);
        ExtProcs ps = new ExtProcs();
        ps.ps = new Procedure[src.procs.n + 4];
        for (int i = 0; i < src.procs.n; i++) ps.appendProc(new ExtProcedure(c, src.procs.ps[i]));
        procs = ps;
        for (Field f : src.fields) extFields.appendField(new ExtField(c, f));
    }

    @Override
    public ExtConstants getCons() {
        return (ExtConstants) cons;
    }

    @Override
    public ExtHead getHead() {
        return (ExtHead) head;
    }

    @Override
    public ExtProcs getProcs() {
        return (ExtProcs) procs;
    }

    public ExtFields getFields() {
        return extFields;
    }

    /** The byte count of the class file that normalizeTo writes. */
    public int normalizeByteN() {
        return write(null, 0);
    }

    /** Writes the class file into b at bi. */
    public void normalizeTo(byte[] b, int bi) {
        write(b, bi);
    }

    /** A writer of the class file; of none but its length for a null array. */
    private static final class W {
        final byte[] o;
        int i;

        W(byte[] o, int i) {
            this.o = o;
            this.i = i;
        }

        void u2(int v) {
            if (o != null) writeU2(o, i, v);
            i += 2;
        }

        void u4(int v) {
            if (o != null) writeS4(o, i, v);
            i += 4;
        }

        void bytes(Element e, int bi, int n) {
            if (o != null) e.copyTo(bi, o, i, n);
            i += n;
        }

        void patch(int at, int v, boolean u4) {
            if (o == null) return;
            if (u4) writeS4(o, at, v);
            else writeU2(o, at, v);
        }

        void table(Table t) {
            u2(t.n);
            bytes(t, t.begin, t.n * t.entryN);
        }

        void attr(Table t) {
            u2(t.nameCi);
            u4(2 + t.n * t.entryN);
            table(t);
        }

        /** Writes the attributes whose count is at bi of e, those of the kinds in skip left out. */
        int attrs(Constants cons, Element e, int bi, int skip) {
            int k = 0;
            for (int n = e.readU2(bi), a = bi + 2; n > 0; n--) {
                int len = 6 + e.readS4(a + 2), kind = attrOf(cons, e.readU2(a));
                if (kind < 0 || (skip >> kind & 1) == 0) {
                    bytes(e, a, len);
                    k++;
                }
                a += len;
            }
            return k;
        }
    }

    private int write(byte[] o, int bi) {
        W w = new W(o, bi);
        ExtConstants c = getCons();
        w.u4(0xCAFEBABE);
        w.u2(major > 50 ? 0 : minor);
        w.u2(Math.min(major, 50));
        w.bytes(c, 0, c.end1);
        w.u2(head.modifier);
        w.u2(head.classCi);
        w.u2(head.superCi);
        w.u2(head.ifN);
        for (int i = 0; i < head.ifN; i++) w.u2(head.ifs[i]);
        w.u2(extFields.n);
        for (int i = 0; i < extFields.n; i++) {
            ExtField f = extFields.fs[i];
            w.u2(f.modifier);
            w.u2(f.nameCi);
            w.u2(f.descCi);
            int at = w.i;
            w.u2(0);
            w.patch(at, w.attrs(c, f, f.attrBi, 0), false);
        }
        w.u2(procs.n);
        for (int i = 0; i < procs.n; i++) {
            ExtProcedure p = (ExtProcedure) procs.ps[i];
            w.u2(p.modifier);
            w.u2(p.nameCi);
            w.u2(p.descCi);
            int at = w.i;
            w.u2(0);
            int k = w.attrs(c, p, p.attrBi, 1 << CODE | 1 << EXCEPTIONS);
            if (p.code != null) {
                k++;
                writeCode(w, (ExtCode) p.code);
            }
            if (p.exceptions != null) {
                k++;
                w.attr(p.exceptions);
            }
            w.patch(at, k, false);
        }
        int at = w.i;
        w.u2(0);
        w.patch(at, w.attrs(c, this, attrBi, 0), false);
        return w.i - bi;
    }

    private void writeCode(W w, ExtCode d) {
        w.u2(d.nameCi);
        int at = w.i;
        w.u4(0);
        w.u2(d.stackN);
        w.u2(d.localN);
        w.u4(d.addrN);
        w.bytes(d, 0, d.addrN);
        w.table(d.catchs);
        int at2 = w.i;
        w.u2(0);
        int k = d.src == null ? 0
            : w.attrs(cons, d.src, d.src.attrBi, 1 << STACK_MAP | 1 << LINES | 1 << VARS | 1 << VAR_SIGNS);
        for (Table t : new Table[] {d.lines, d.vars, d.varSigns}) {
            if (t != null) {
                k++;
                w.attr(t);
            }
        }
        w.patch(at2, k, false);
        w.patch(at, w.i - at - 4, true);
    }

    /**
     * Prints the class readably to out: a line for the class, then one for each field and
     * procedure, and from verbose 1 on the code of each procedure. Each line begins with prefix,
     * the member lines also with indent; cons: print the constant pool first.
     */
    public void printTo(Formatable out, String prefix, String indent, int verbose, boolean cons) {
        ExtConstants c = getCons();
        if (cons) for (int ci = 1; ci < c.conN; ci++) if (c.tag(ci) > 0) out.format("%s#%d %s%n", prefix, ci, c.readChars(ci));
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < head.ifN; i++) s.append(' ').append(c.readChars(head.ifs[i]));
        out.format("%sclass %s extends %s implements%s (flags 0x%04x, version %d.%d)%n", prefix,
                c.readChars(head.classCi), c.readChars(head.superCi), s, head.modifier, major, minor);
        String in = prefix + indent + "  ";
        for (int i = 0; i < extFields.n; i++) {
            ExtField f = extFields.fs[i];
            out.format("%sfield %s %s (flags 0x%04x)%n", in, c.readChars(f.nameCi), c.readChars(f.descCi), f.modifier);
        }
        for (int i = 0; i < procs.n; i++) {
            ExtProcedure p = (ExtProcedure) procs.ps[i];
            out.format("%sproc %s%s (flags 0x%04x)%n", in, c.readChars(p.nameCi), c.readChars(p.descCi), p.modifier);
            ExtCode d = (ExtCode) p.code;
            if (verbose < 1 || d == null) continue;
            out.format("%s  stack %d, locals %d%n", in, d.stackN, d.localN);
            for (int ad = 0; ad < d.addrN; ad += d.readInsAddrN(ad)) out.format("%s  %5d %s%n", in, ad, Opcode.toChars(d, ad, c));
            CodeCatchs t = d.catchs;
            for (int k = 0; k < t.n; k++)
                out.format("%s  catch %d-%d at %d %s%n", in, t.getBeginAd(k), t.getEnd1Ad(k), t.getCatchAd(k),
                        t.getTypeCi(k) > 0 ? c.readChars(t.getTypeCi(k)) : "any");
        }
    }
}
