/*
 * A class file, read: its version, constant pool, head (access flags, this and super class,
 * interfaces), fields, procedures and class annotations. The parts are views of the same bytes.
 */
package java.lang.bytecode;

public class Bytecode extends Element {

    /** A class file of nothing, version 50, to begin a new ExtBytecode from. */
    public static final Bytecode EMPTY = new Bytecode(new byte[] {
        (byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE, 0, 0, 0, 50, 0, 1, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0}, 0, 24, false);

    /** The access flags, this class, super class and interfaces, as Class indexes. */
    public static class Head {
        int modifier, classCi, superCi, ifN;
        int[] ifs;

        Head() {
        }

        Head(Head h) {
            modifier = h.modifier;
            classCi = h.classCi;
            superCi = h.superCi;
            ifN = h.ifN;
            ifs = h.ifs.clone();
        }

        public int getModifier() {
            return modifier;
        }

        public int getClassCi() {
            return classCi;
        }
    }

    /** The procedures. */
    public static class Procs {
        Procedure[] ps;
        int n;

        public int getProcN() {
            return n;
        }

        public Procedure getProc(int i) {
            if (i >= n) throw new IndexOutOfBoundsException(i);
            return ps[i];
        }
    }

    int minor, major, attrBi;
    Constants cons;
    Head head;
    Field[] fields;
    Procs procs;
    Annotations annos, annoHides;

    /** The class file from begin to end1 of b; clone: whether getArray hands out a copy. */
    public Bytecode(byte[] b, int begin, int end1, boolean clone) {
        super(b, begin, clone);
        Math2.checkRange(begin, end1, b.length);
        this.end1 = end1 - begin;
        if (readS4(0) != 0xCAFEBABE) throw new ClassFormatError("not a class file");
        minor = readU2(4);
        major = readU2(6);
        cons = new Constants(b, begin, 8);
        int bi = cons.end1;
        head = new Head();
        head.modifier = readU2(bi);
        head.classCi = readU2(bi + 2);
        head.superCi = readU2(bi + 4);
        head.ifs = new int[head.ifN = readU2(bi + 6)];
        bi += 8;
        for (int i = 0; i < head.ifN; i++, bi += 2) head.ifs[i] = readU2(bi);
        fields = new Field[readU2(bi)];
        bi += 2;
        for (int i = 0; i < fields.length; i++) bi = (fields[i] = new Field(cons, bi)).end1;
        procs = new Procs();
        procs.ps = new Procedure[procs.n = readU2(bi)];
        bi += 2;
        for (int i = 0; i < procs.n; i++) bi = (procs.ps[i] = new Procedure(cons, bi)).end1;
        attrBi = bi;
        for (int n = readU2(bi), a = bi + 2; n > 0; n--, a += 6 + readS4(a + 2)) {
            int k = attrOf(cons, readU2(a));
            if (k == ANNOS) annos = new Annotations(this, a + 6);
            else if (k == ANNO_HIDES) annoHides = new Annotations(this, a + 6);
        }
    }

    /** A copy of b, on the same bytes. */
    Bytecode(Bytecode b) {
        super(b.array(), b.base, b.needClone);
        end1 = b.end1;
        minor = b.minor;
        major = b.major;
        attrBi = b.attrBi;
        cons = b.cons;
        head = b.head;
        fields = b.fields;
        procs = b.procs;
        annos = b.annos;
        annoHides = b.annoHides;
    }

    public Constants getCons() {
        return cons;
    }

    public Head getHead() {
        return head;
    }

    public Procs getProcs() {
        return procs;
    }

    /** The visible (RuntimeVisibleAnnotations) annotations of the class, or null. */
    public Annotations getAnnos() {
        return annos;
    }

    /** The invisible (RuntimeInvisibleAnnotations) annotations of the class, or null. */
    public Annotations getAnnoHides() {
        return annoHides;
    }
}
