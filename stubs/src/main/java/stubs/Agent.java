/*
 * Stand-in for the extended platform: the platform VM's class-loading hook, as a Java agent. Each
 * class that a loader defines goes to the BytecodeTransformers that UtilTransform.setup registered
 * for that loader (UtilTransform.transformLoading); the changed class is defined instead, and the
 * class file of one whose transformer called needRetainBytecode() is kept for
 * Class.getRetainedBytecode(). Bit 15 of the access flags, the project's "already injected" mark,
 * is cleared in what HotSpot gets, since HotSpot refuses it.
 */
package stubs;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;

public final class Agent implements ClassFileTransformer {

    private final Method transformLoading;
    private final Method retain;
    private final Method seen;

    private Agent() throws ReflectiveOperationException {
        Class<?> u = Class.forName("java.lang.instrument.UtilTransform");
        transformLoading = u.getMethod("transformLoading", ClassLoader.class, String.class, byte[].class);
        retain = Class.forName("java.lang.RetainedBytecodes").getMethod("retain", ClassLoader.class, String.class, byte[].class);
        seen = Class.forName("java.lang.RetainedBytecodes").getMethod("seen", ClassLoader.class, String.class);
    }

    public static void premain(String args, Instrumentation inst) throws ReflectiveOperationException {
        inst.addTransformer(new Agent());
    }

    @Override
    public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] b) {
        if (redefined != null || name == null) return null;
        byte[] out = b;
        if (loader != null) {
            try {
                seen.invoke(null, loader, name);
                Object[] r = (Object[]) transformLoading.invoke(null, loader, name, b);
                if (r != null) {
                    if (r[0] != null) out = (byte[]) r[0];
                    if (Boolean.TRUE.equals(r[1])) retain.invoke(null, loader, name, out);
                }
            } catch (ReflectiveOperationException e) {
                // The JDK's instrumentation passes over a transformer's failure: the class loads as it is.
                throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
            }
        }
        int at = accessFlagsAt(out);
        if ((out[at] & 0x80) == 0) return out == b ? null : out;
        out = out.clone();
        out[at] &= 0x7F;
        return out;
    }

    /** The offset of access_flags, right after the constant pool. */
    static int accessFlagsAt(byte[] b) {
        int n = u2(b, 8), i = 10;
        for (int k = 1; k < n; k++) {
            switch (b[i]) {
                case 1: i += 3 + u2(b, i + 1); break;
                case 5: case 6: i += 9; k++; break;
                case 7: case 8: case 16: case 19: case 20: i += 3; break;
                case 15: i += 4; break;
                default: i += 5;
            }
        }
        return i;
    }

    private static int u2(byte[] b, int i) {
        return (b[i] & 0xFF) << 8 | b[i + 1] & 0xFF;
    }
}
