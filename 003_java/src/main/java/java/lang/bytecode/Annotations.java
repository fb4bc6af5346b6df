/*
 * The annotations of a RuntimeVisibleAnnotations or RuntimeInvisibleAnnotations attribute, or of
 * one parameter.
 */
package java.lang.bytecode;

public class Annotations extends Element {

    /** The index of each annotation. */
    final int[] annoBis;

    /** The annotations whose count is at bi of e. */
    Annotations(Element e, int bi) {
        super(e.array(), e.base, true);
        annoBis = new int[readU2(bi)];
        bi += 2;
        for (int i = 0; i < annoBis.length; i++) {
            annoBis[i] = bi;
            bi = skipAnno(bi);
        }
        end1 = bi;
    }

    public Annotation getAnno(int ai) {
        return new Annotation(this, annoBis[ai]);
    }

    /** The index in annos (null for none) of the annotation of type c, or -1. */
    public static int searchAnno(Constants cons, Annotations annos, Class<?> c) {
        if (annos == null) return -1;
        byte[] d = chars2Utf("L" + c.getName().replace('.', '/') + ";");
        for (int i = 0; i < annos.annoBis.length; i++) if (cons.equalsUtf(annos.readU2(annos.annoBis[i]), d)) return i;
        return -1;
    }
}
