/*
 * A procedure (method_info) of a class file: its access flags, name, descriptor, code, and
 * annotations, with the kind, visibility and argument counts derived from them.
 */
package java.lang.bytecode;

import java.lang.reflect.ProcKind;
import java.lang.reflect.Visible;
import java.util.Bytes;
import java.util.BytesSimple;

public class Procedure extends Element {

    /** A procedure of nothing, to begin a new ExtProcedure from. */
    public static final Procedure EMPTY = new Procedure(new byte[2]);

    /** The name of a constructor, {@code <init>}. */
    public static final Bytes CTOR_NAMEUTF = new BytesSimple(chars2Utf("<init>"));

    /** The descriptor of a procedure of no arguments returning void, {@code ()V}. */
    public static final Bytes VOID_DESC = new BytesSimple(chars2Utf("()V"));

    Constants cons;
    int modifier, nameCi, descCi, attrBi;
    Code code;
    /** The index of the Exceptions attribute, 0 for none. */
    int exceptionsBi;
    Annotations annos, annoHides;
    AnnoArgs annoArgs;

    private Procedure(byte[] b) {
        super(b, 0, true);
        end1 = 2;
    }

    /** The procedure at bi of the class file whose pool is cons. */
    Procedure(Constants cons, int bi) {
        super(cons.array(), cons.base, true);
        this.cons = cons;
        modifier = readU2(bi);
        nameCi = readU2(bi + 2);
        descCi = readU2(bi + 4);
        attrBi = bi + 6;
        end1 = skipAttrs(attrBi);
        for (int n = readU2(attrBi), a = attrBi + 2; n > 0; n--, a += 6 + readS4(a + 2)) {
            switch (attrOf(cons, readU2(a))) {
            case CODE: code = new Code(this, a); break;
            case EXCEPTIONS: exceptionsBi = a; break;
            case ANNOS: annos = new Annotations(this, a + 6); break;
            case ANNO_HIDES: annoHides = new Annotations(this, a + 6); break;
            case ANNO_ARGS: annoArgs = new AnnoArgs(this, a + 6); break;
            }
        }
    }

    /** A copy of p, on the same bytes. */
    Procedure(Procedure p) {
        super(p.array(), p.base, true);
        cons = p.cons;
        modifier = p.modifier;
        nameCi = p.nameCi;
        descCi = p.descCi;
        attrBi = p.attrBi;
        end1 = p.end1;
        code = p.code;
        exceptionsBi = p.exceptionsBi;
        annos = p.annos;
        annoHides = p.annoHides;
        annoArgs = p.annoArgs;
    }

    /** The constant pool that the indexes of this procedure refer to. */
    public Constants getCons() {
        return cons;
    }

    public int getNameCi() {
        return nameCi;
    }

    public int getDescCi() {
        return descCi;
    }

    /** The code, null for an abstract or native procedure. */
    public Code getCode() {
        return code;
    }

    /** The visible (RuntimeVisibleAnnotations) annotations, or null. */
    public Annotations getAnnos() {
        return annos;
    }

    /** The invisible (RuntimeInvisibleAnnotations) annotations, or null. */
    public Annotations getAnnoHides() {
        return annoHides;
    }

    /** The visible annotations of the parameters, or null. */
    public AnnoArgs getAnnoArgs() {
        return annoArgs;
    }

    /** CINIT, CLASS, CTOR or OBJECT. */
    public ProcKind getKind() {
        boolean special = cons.readUtfByteN(nameCi) > 0 && cons.readS1(cons.readUtfBegin(nameCi)) == '<';
        if (special) return cons.readUtfByteN(nameCi) == 8 ? ProcKind.CINIT : ProcKind.CTOR;
        return (modifier & 8) != 0 ? ProcKind.CLASS : ProcKind.OBJECT;
    }

    /** PUBLIC, PROTECTED, PACKAGE or PRIVATE. */
    public Visible getVisible() {
        return (modifier & 1) != 0 ? Visible.PUBLIC : (modifier & 4) != 0 ? Visible.PROTECTED
                : (modifier & 2) != 0 ? Visible.PRIVATE : Visible.PACKAGE;
    }

    /** The argument count, the local slots they take, and the return type char, packed. */
    private int scanDesc() {
        int bi = cons.readUtfBegin(descCi), e = bi + cons.readUtfByteN(descCi), n = 0, slots = 0;
        for (bi++; cons.readS1(bi) != ')'; bi += cons.typeDescByteN(bi, e), n++)
            slots += Opcode.getLocalStackN((char) cons.readS1(bi));
        return n | slots << 8 | cons.readU1(bi + 1) << 16;
    }

    /** The count of the arguments. */
    public int getArgN() {
        return scanDesc() & 0xFF;
    }

    /** The count of the local slots that hold the arguments on entry, that of this included. */
    public int getArgLocalN() {
        return (scanDesc() >> 8 & 0xFF) + ((modifier & 8) != 0 ? 0 : 1);
    }

    /** The first char of the return type's descriptor, e.g. V, I or L. */
    public char getReturnTypeChar() {
        return (char) (scanDesc() >>> 16);
    }
}
