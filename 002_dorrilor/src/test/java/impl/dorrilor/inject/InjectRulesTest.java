/*
 * Injects Fx's nested targets through ClassFileInjector and checks the results by reflection. It
 * covers the placeholder values, per-procedure argument fields, copied control flow, the order of
 * injectas and their selection by kind and visibility, early returns, config rules and refused
 * targets. injected() defines the bytes in a loader whose parent is Fx's loader, so the injected
 * code writes the same Fx statics the assertions read.
 */
package impl.dorrilor.inject;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.bytecode.ExtBytecode;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import dorrilor.inject.InjectException;
import dorrilor.inject.InjectaConfig;
import dorrilor.inject.InjectaSkip;
import dorrilor.inject.InjectingClass;

class InjectRulesTest {

    /**
     * The binary-name prefix of Fx's nested classes; Ld defines only names that start with it.
     */
    static final String FX = "impl.dorrilor.inject.Fx$";

    /** Loads Fx's nested classes itself (so each Ld has its own, with its own config cache) and hides Gone. */
    static final class Ld extends URLClassLoader {
        Ld() { super(new URL[] {Fx.class.getProtectionDomain().getCodeSource().getLocation()}, Fx.class.getClassLoader()); }

        @Override
        protected Class<?> loadClass(String n, boolean r) throws ClassNotFoundException {
            if (!n.startsWith(FX)) return super.loadClass(n, r);
            // Throwing for Gone makes it unresolvable, so injecting Miss fails.
            if (n.endsWith("$Gone")) throw new ClassNotFoundException(n);
            synchronized (getClassLoadingLock(n)) {
                Class<?> c = findLoadedClass(n);
                return c != null ? c : findClass(n);
            }
        }

        /**
         * A null name lets defineClass take the class name from the bytes.
         */
        Class<?> define(byte[] b) { return defineClass(null, b, 0, b.length); }
    }

    /** Fx$name injected by ClassFileInjector (which makes its loader retain bytecode), defined apart. */
    static Class<?> injected(String name) throws Exception {
        // Each call builds a new Ld, so no injecta config cached by an earlier call carries over.
        byte[] b = ClassFileInjector.P.provide(new Ld()).inject(FX + name, -1);
        return new ClassLoader(Fx.class.getClassLoader()) {
            Class<?> def() { return defineClass(FX + name, b, 0, b.length); }
        }.def();
    }

    /**
     * Invokes the first public method named m, statically when o is a Class; overloads are not
     * told apart, so the fixtures use unique names.
     */
    static Object call(Object o, String m, Object... args) throws Exception {
        Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
        for (Method x : c.getMethods()) if (x.getName().equals(m)) return x.invoke(o instanceof Class ? null : o, args);
        throw new NoSuchMethodException(m);
    }

    /**
     * Expects rec to hold the name, descriptor, name+descriptor, the object (null if static), the
     * class, the object-or-class, argN, "n"+argN, each argument, then the result unless the method
     * is void. E.g. i(3, 4L, 1.5f) gives 7, with rec ending 3, 4L, 1.5f, 7.
     */
    static void probe(Object o, String m, String desc, Object[] args, Object result) throws Exception {
        Fx.rec = null;
        assertEquals(result, call(o, m, args));
        Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
        Object self = o instanceof Class ? null : o;
        List<Object> want = new java.util.ArrayList<>(Arrays.asList(m, desc, m + desc, self, c, o, args.length, "n" + args.length));
        want.addAll(Arrays.asList(args));
        if (!desc.endsWith("V")) want.add(result);
        assertEquals(want, Fx.rec, m);
        // Indexed by min(argN, 3): 5, 2, 6 or 4, as traced in Probe's switches.
        assertEquals(new int[] {5, 2, 6, 4}[Math.min(args.length, 3)], Fx.k, m);
    }

    @Test
    void placeholdersFieldsAndCopiedCodeForEachResultKind() throws Exception {
        Class<?> t = injected("T");
        Object o = t.getConstructor().newInstance(), o2 = t.getConstructor().newInstance();
        probe(o, "z", "(ZC)Z", new Object[] {true, 'c'}, false);
        probe(o, "i", "(IJF)I", new Object[] {3, 4L, 1.5f}, 7);
        probe(t, "j", "(J)J", new Object[] {5L}, 10L);
        probe(o, "d", "(D)D", new Object[] {3.0}, 1.5);
        int[] x = new int[2];
        probe(o, "o", "(Ljava/lang/String;[I)Ljava/lang/Object;", new Object[] {"s", x}, "s2");
        probe(o, "v", "()V", new Object[0], null);
        // Five instance probes each run the body twice, giving 10; the static j ran twice, giving
        // sn 2.
        assertEquals(10, t.getField("n").get(o), "invoke twice runs the body twice");
        assertEquals(2, t.getField("sn").get(null));
        // try/catch, switches and several returns in the target's copied code
        for (int[] c : new int[][] {{-1, -1}, {0, 100}, {2, 102}, {10, 7}, {1000, 8}, {5, 5}}) assertEquals(c[1], call(o, "sw", c[0]));
        // In the rows above, -1 is caught inside sw, 0 and 2 hit the first switch, 10 and 1000 the
        // second, and 5 falls through. Here sw(99) throws on the first invoke, and Probe's catch
        // returns int's default 0.
        assertEquals(0, call(o, "sw", 99), "the injecta's catch returns the default");
        assertEquals("ise", Fx.rec.get(Fx.rec.size() - 1));
        // argument fields: @AsStaticField one per procedure, the others per instance (static for a static target)
        call(o, "i", 1, 1L, 0f);
        assertEquals(6L, Fx.sum);
        // On a new instance, calls and sum start again at 1 and 3, while the static total counts
        // all three calls to i.
        call(o2, "i", 1, 1L, 0f);
        assertEquals(3, Fx.total);
        assertEquals(1, Fx.calls);
        assertEquals(3L, Fx.sum);
        // j is static, so its fields are per class: the earlier probe plus this call make calls 2.
        call(t, "j", 1L);
        assertEquals(2, Fx.calls);
        // With off set, each call returns its type's default (false, 0, 0.0, null) without running
        // the body; finally clears off for later tests.
        Fx.off = true;
        try {
            Fx.rec = null;
            for (Object[] c : new Object[][] {{"z", false, 'c', false}, {"i", 1, 1L, 0f, 0}, {"d", 1.0, 0.0}, {"o", "s", x, null}, {"v", null}})
                assertEquals(c[c.length - 1], call(o, (String) c[0], Arrays.copyOfRange(c, 1, c.length - 1)));
            assertEquals(0L, call(t, "j", 1L));
            assertNull(Fx.rec, "returnDefault returns before the rest");
        } finally {
            Fx.off = false;
        }
    }

    @Test
    void injectaReturnLeavesEarly() throws Exception {
        // Each row holds k, the expected result and the expected log, traced in Early.
        Object w = injected("W").getConstructor().newInstance();
        for (Object[] c : new Object[][] {{1, 0, ""}, {2, 3, "em"}, {0, 3, "emx"}}) {
            Fx.k = (Integer) c[0];
            Fx.log.setLength(0);
            assertEquals(c[1], call(w, "m"));
            assertEquals(c[2], Fx.log.toString());
        }
    }

    @Test
    void configRules() throws Exception {
        Ld ld = new Ld();
        // Providing a ClassFileInjector for ld lets its classes keep their bytecode; the fresh Ld
        // below lacks that and fails with "retained".
        ClassFileInjector.P.provide(ld);
        // A class with @InjectaSkip and no @Injecta is accepted.
        assertNotNull(InjectaConfigImpl.P.provide(InjectaSkip.Default.class), "@InjectaSkip and no @Injecta");
        for (String[] c : new String[][] {{"", "skipping"}, {"Both", "skipping"}, {"Inst", "static"}, {"Overlap", "disjoint"}}) {
            // An empty name tests Fx itself, which is refused as skipping.
            Class<?> k = c[0].isEmpty() ? Fx.class : ld.loadClass(FX + c[0]);
            assertTrue(assertThrows(InjectException.class, () -> InjectaConfigImpl.P.provide(k)).getMessage().contains(c[1]), c[0]);
        }
        Class<?> probe = ld.loadClass(FX + "Probe");
        InjectaConfig ic = InjectaConfigImpl.P.provide(probe);
        // The same config object comes back for the same class.
        assertSame(ic, InjectaConfigImpl.P.provide(probe));
        Class<?> plain = new Ld().loadClass(FX + "Probe");
        assertTrue(assertThrows(InjectException.class, () -> InjectaConfigImpl.P.provide(plain)).getMessage().contains("retained"));
    }

    @Test
    void orderAndSelection() throws Exception {
        Fx.log.setLength(0);
        // The "CSABmbasc" order is traced at S in Fx.
        call(injected("U").getConstructor().newInstance(), "m");
        assertEquals("CSABmbasc", Fx.log.toString(), "outer, the injecta, inner in the order listed, then the target");
        Fx.log.setLength(0);
        Class<?> v = injected("V");
        Object o = v.getConstructor().newInstance();
        call(v, "s");
        call(o, "o");
        Method p = v.getDeclaredMethod("p");
        p.setAccessible(true);
        p.invoke(o);
        // "1s2op": a wraps static s, b wraps public o, and package-private p runs unwrapped.
        assertEquals("1s2op", Fx.log.toString());
    }

    @Test
    void refusedTargets() throws Exception {
        assertTrue(assertThrows(InjectException.class, () -> injected("NoInv")).getMessage().contains("invoke"));
        assertTrue(assertThrows(InjectException.class, () -> injected("Miss")).getMessage().contains("Gone not found"));
        assertTrue(assertThrows(InjectException.class, () -> injected("Same")).getMessage().contains("equaled"));
        Ld ld = new Ld();
        ClassFileInjector.P.provide(ld);
        ExtBytecode b = new ExtBytecode(ld.loadClass(FX + "Same").getRetainedBytecode());
        // Same would be refused if injected, so inject returning normally and the mark remaining
        // show that a marked class is skipped.
        InjectingClass.markAlready(b);
        InjectingClassImpl.P.provide(InjectaConfigImpl.P, InjectingProcImpl.P, InjectedImpl.P).inject(ld, b);
        assertTrue(InjectingClass.isAlready(b), "a marked class is left alone");
    }
}
