/*
 * The registry of BytecodeTransformers per class loader, and the helpers that transformers call.
 *
 * The VM's class-loading hook calls transformLoading(loader, internalName, classFile) for each
 * class that a loader defines. It runs the transformers registered for exactly that loader, in
 * the order of setup, and returns null when none is registered or none changed the class nor
 * asked to retain it; else {bytes, retain}: bytes the class file to define (null for the given
 * one, unchanged), retain Boolean.TRUE when a transformer called needRetainBytecode(), for the
 * hook to keep the Bytecode of the class file defined for Class.getRetainedBytecode(). A class is
 * changed when a transformer called toExtBytecode; it is then written anew by
 * ExtBytecode.normalizeTo (version 50 at most, no StackMapTable, access bit 15 kept: the hook
 * clears that bit in what it hands to the VM). An exception of a transformer passes out of
 * transformLoading.
 */
package java.lang.instrument;

import java.lang.bytecode.Annotations;
import java.lang.bytecode.Bytecode;
import java.lang.bytecode.Constants;
import java.lang.bytecode.ExtBytecode;
import java.lang.bytecode.Procedure;
import java.util.Arrays;
import java.util.Bytes;
import java.util.Map;
import java.util.WeakHashMap;

public final class UtilTransform {

    private UtilTransform() {}

    private static final Map<ClassLoader, BytecodeTransformer[]> REGISTRY = new WeakHashMap<>();

    private static final class Context implements BytecodeTransformer.LoadingContext {
        final ClassLoader loader;
        final String name;
        final Bytecode bytecode;
        ExtBytecode ext;
        boolean retain;

        Context(ClassLoader loader, String name, Bytecode bytecode) {
            this.loader = loader;
            this.name = name;
            this.bytecode = bytecode;
        }

        @Override
        public Bytecode getBytecode() {
            return bytecode;
        }

        @Override
        public ClassLoader getLoaderDefining() {
            return loader;
        }

        @Override
        public void needRetainBytecode() {
            retain = true;
        }
    }

    /** Registers t for the classes that loader defines; once only for the same t and loader. */
    public static void setup(BytecodeTransformer t, ClassLoader loader) {
        synchronized (REGISTRY) {
            BytecodeTransformer[] ts = REGISTRY.get(loader);
            if (ts == null) ts = new BytecodeTransformer[0];
            for (BytecodeTransformer u : ts) if (u == t) return;
            ts = Arrays.copyOf(ts, ts.length + 1);
            ts[ts.length - 1] = t;
            REGISTRY.put(loader, ts);
        }
    }

    /** The hook's entry, see the top of this file. */
    public static Object[] transformLoading(ClassLoader loader, String internalName, byte[] classFile) throws Exception {
        BytecodeTransformer[] ts;
        synchronized (REGISTRY) {
            ts = REGISTRY.get(loader);
        }
        if (ts == null) return null;
        Context c = new Context(loader, internalName, new Bytecode(classFile, 0, classFile.length, true));
        for (BytecodeTransformer t : ts) t.transform(c);
        byte[] b = null;
        if (c.ext != null) {
            b = new byte[c.ext.normalizeByteN()];
            c.ext.normalizeTo(b, 0);
        }
        if (b == null && !c.retain) return null;
        return new Object[] {b, c.retain};
    }

    /** Whether the class's name, with dots, starts with one of prefixes. */
    public static boolean classNameStarts(BytecodeTransformer.LoadingContext context, String... prefixes) {
        String n = ((Context) context).name.replace('/', '.');
        for (String p : prefixes) if (n.startsWith(p)) return true;
        return false;
    }

    /** Whether the class's constant pool holds a Utf8 of the bytes of utf. */
    public static boolean constantUtf(BytecodeTransformer.LoadingContext context, Bytes utf) {
        return context.getBytecode().getCons().searchUtf(utf) >= 0;
    }

    private static boolean hasAnno(Constants cons, Annotations annos, Annotations annoHides, Class<?> anno) {
        return Annotations.searchAnno(cons, annos, anno) >= 0 || Annotations.searchAnno(cons, annoHides, anno) >= 0;
    }

    /** Whether a procedure of the class is annotated with anno. */
    public static boolean annoProc(BytecodeTransformer.LoadingContext context, Class<?> anno) {
        Bytecode b = context.getBytecode();
        for (int i = 0; i < b.getProcs().getProcN(); i++) {
            Procedure p = b.getProcs().getProc(i);
            if (hasAnno(b.getCons(), p.getAnnos(), p.getAnnoHides(), anno)) return true;
        }
        return false;
    }

    /** Whether the class is annotated with anno. */
    public static boolean annoClass(BytecodeTransformer.LoadingContext context, Class<?> anno) {
        Bytecode b = context.getBytecode();
        return hasAnno(b.getCons(), b.getAnnos(), b.getAnnoHides(), anno);
    }

    /** The class to edit; the same one for every call with the same context. */
    public static ExtBytecode toExtBytecode(BytecodeTransformer.LoadingContext context) {
        Context c = (Context) context;
        if (c.ext == null) c.ext = new ExtBytecode(c.bytecode);
        return c.ext;
    }
}
