/*
 * Stand-in for the extended platform: the members that the platform's Method and Constructor share
 * as java.lang.reflect.Procedure and the JDK's lack. stubs.PatchBuilder merges them into the JDK's
 * Executable, the superclass of both.
 */
package java.lang.reflect;

import java.lang.bytecode.Bytecode;
import java.lang.bytecode.Constants;
import java.lang.bytecode.Element;
import java.lang.bytecode.Procedure;
import java.util.Bytes;
import java.util.BytesSimple;

abstract class ExecutableMembers {

    private Executable self() {
        return (Executable) (Object) this;
    }

    public Bytes getNameUtf() {
        return new BytesSimple(Element.chars2Utf(self().getName()), false);
    }

    /** The JVM descriptor, such as (ILjava/lang/String;)V. */
    public String getDescriptor() {
        StringBuilder b = new StringBuilder("(");
        for (Class<?> c : self().getParameterTypes()) b.append(c.descriptorString());
        return b.append(')').append(self() instanceof Method ? ((Method) self()).getReturnType().descriptorString() : "V").toString();
    }

    public Bytes getDescriptorUtf() {
        return new BytesSimple(Element.chars2Utf(getDescriptor()), false);
    }

    /** This procedure in the retained bytecode of its class, or null where the class has none. */
    public Procedure getRetainedBytecodeProc() {
        Bytecode b = RetainedBytecodes.get(self().getDeclaringClass());
        if (b == null) return null;
        byte[] name = Element.chars2Utf(self() instanceof Method ? self().getName() : "<init>");
        byte[] desc = Element.chars2Utf(getDescriptor());
        Constants cons = b.getCons();
        for (int i = 0; i < b.getProcs().getProcN(); i++) {
            Procedure p = b.getProcs().getProc(i);
            if (cons.equalsUtf(p.getNameCi(), name) && cons.equalsUtf(p.getDescCi(), desc)) return p;
        }
        return null;
    }
}
