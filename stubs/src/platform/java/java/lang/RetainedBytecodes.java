/*
 * Stand-in for the extended platform: the class files that the platform's VM keeps for
 * Class.getRetainedBytecode. The stand-in's agent (stubs.Agent) puts in those that a
 * BytecodeTransformer asked to retain.
 */
package java.lang;

import java.lang.bytecode.Bytecode;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public final class RetainedBytecodes {

    private static final Map<ClassLoader, Map<String, Bytecode>> KEPT = new WeakHashMap<>();

    private RetainedBytecodes() {}

    /** Keeps the class file of the class that the loader defines under the internal name. */
    public static void retain(ClassLoader loader, String internalName, byte[] classFile) {
        synchronized (KEPT) {
            KEPT.computeIfAbsent(loader, l -> new ConcurrentHashMap<>())
                .put(internalName.replace('/', '.'), new Bytecode(classFile, 0, classFile.length, false));
        }
    }

    /** The class file kept for the class, or null. */
    public static Bytecode get(Class<?> c) {
        return get(c.getClassLoader(), c.getName());
    }

    private static Bytecode get(ClassLoader loader, String name) {
        synchronized (KEPT) {
            Map<String, Bytecode> m = KEPT.get(loader);
            return m == null ? null : m.get(name);
        }
    }
}
