/*
 * Stand-in for the extended platform: the platform's Constructor is a java.lang.reflect.Procedure;
 * these are its members that the JDK's lacks. stubs.PatchBuilder merges them into the JDK's
 * Constructor.
 */
package java.lang.reflect;

import java.lang.bytecode.Element;
import java.util.Bytes;
import java.util.BytesSimple;

abstract class ConstructorMembers implements Procedure {

    /** The JDK's own, made public by the merge. */
    public abstract String getSignature();

    public Bytes getSignatureUtf() {
        String s = getSignature();
        return s == null ? null : new BytesSimple(Element.chars2Utf(s), false);
    }
}
