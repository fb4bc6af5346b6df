/*
 * The annotations of each parameter of a procedure, from a RuntimeVisibleParameterAnnotations
 * attribute.
 */
package java.lang.bytecode;

public class AnnoArgs extends Element {

    final Annotations[] args;

    /** The parameter annotations whose count is at bi of e. */
    AnnoArgs(Element e, int bi) {
        super(e.array(), e.base, true);
        args = new Annotations[readU1(bi)];
        bi++;
        for (int i = 0; i < args.length; i++) bi = (args[i] = new Annotations(this, bi)).end1;
        end1 = bi;
    }

    /** The index of the first parameter in annoArgs (null for none) annotated with type c, or -1. */
    public static int searchAnno(Constants cons, AnnoArgs annoArgs, Class<?> c) {
        if (annoArgs != null)
            for (int i = 0; i < annoArgs.args.length; i++) if (Annotations.searchAnno(cons, annoArgs.args[i], c) >= 0) return i;
        return -1;
    }

    /** The index in the annotations of parameter argi in annoArgs (null for none) of the annotation of type c, or -1. */
    public static int searchAnno(Constants cons, AnnoArgs annoArgs, int argi, Class<?> c) {
        return annoArgs == null || argi >= annoArgs.args.length ? -1 : Annotations.searchAnno(cons, annoArgs.args[argi], c);
    }
}
