/*
 * Stand-in for the extended platform: the class files that the platform's VM keeps for
 * Class.getRetainedBytecode. The stand-in's agent (stubs.Agent) puts in those that a
 * BytecodeTransformer asked to retain.
 */
package java.lang;

import java.io.InputStream;
import java.lang.bytecode.Bytecode;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public final class RetainedBytecodes {

    private static final Map<ClassLoader, Map<String, Bytecode>> KEPT = new WeakHashMap<>();
    private static final Map<ClassLoader, Set<String>> SEEN = new WeakHashMap<>();

    private RetainedBytecodes() {}

    /** Keeps the class file of the class that the loader defines under the internal name. */
    public static void retain(ClassLoader loader, String internalName, byte[] classFile) {
        synchronized (KEPT) {
            KEPT.computeIfAbsent(loader, l -> new ConcurrentHashMap<>())
                .put(internalName.replace('/', '.'), new Bytecode(classFile, 0, classFile.length, false));
        }
    }

    /** Notes that the agent got the class that the loader defines under the internal name. */
    public static void seen(ClassLoader loader, String internalName) {
        synchronized (KEPT) {
            SEEN.computeIfAbsent(loader, l -> new HashSet<>()).add(internalName);
        }
    }

    /** The class file kept for the class, or null. */
    public static Bytecode get(Class<?> c) {
        ClassLoader l = c.getClassLoader();
        String n = c.getName().replace('.', '/');
        synchronized (KEPT) {
            if (l == null || SEEN.getOrDefault(l, Set.of()).contains(n)) return get(l, c.getName());
        }
        // JDK's instrumentation calls no agent for a class loaded while a transformer runs on the same
        // thread (an injecta that the transformer loads): run the hook's part for it now, once.
        seen(l, n);
        try (InputStream in = l.getResourceAsStream(n + ".class")) {
            byte[] b = in.readAllBytes();
            Object[] r = (Object[]) Class.forName("java.lang.instrument.UtilTransform")
                .getMethod("transformLoading", ClassLoader.class, String.class, byte[].class).invoke(null, l, n, b);
            if (r != null && Boolean.TRUE.equals(r[1])) retain(l, n, r[0] != null ? (byte[]) r[0] : b);
        } catch (Exception e) {
            // no class file to read, or a transformer failed: nothing is kept, as at loading
        }
        return get(l, c.getName());
    }

    private static Bytecode get(ClassLoader loader, String name) {
        synchronized (KEPT) {
            Map<String, Bytecode> m = KEPT.get(loader);
            return m == null ? null : m.get(name);
        }
    }
}
