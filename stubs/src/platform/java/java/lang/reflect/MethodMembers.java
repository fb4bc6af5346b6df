/*
 * Stand-in for the extended platform: the platform's Method is a java.lang.reflect.Procedure; these
 * are its members that the JDK's lacks. stubs.PatchBuilder merges them into the JDK's Method.
 */
package java.lang.reflect;

import java.lang.bytecode.Element;
import java.util.Arrays;
import java.util.Bytes;
import java.util.BytesSimple;

abstract class MethodMembers implements Procedure {

    /** The JDK's own, made public by the merge. */
    abstract String getGenericSignature();

    private Method self() {
        return (Method) (Object) this;
    }

    public String getSignature() {
        return getGenericSignature();
    }

    public Bytes getSignatureUtf() {
        String s = getSignature();
        return s == null ? null : new BytesSimple(Element.chars2Utf(s), false);
    }

    /** CLASS for a static method, OBJECT for an instance one. */
    public ProcKind getKind() {
        return Modifier.isStatic(self().getModifiers()) ? ProcKind.CLASS : ProcKind.OBJECT;
    }

    /** Whether m has the same name, parameter types and return type. */
    public boolean equalsNameDesc(Method m) {
        return self().getName().equals(m.getName()) && self().getReturnType() == m.getReturnType()
            && Arrays.equals(self().getParameterTypes(), m.getParameterTypes());
    }
}
