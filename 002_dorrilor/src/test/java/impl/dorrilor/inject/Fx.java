/*
 * Injectas and targets for InjectRulesTest. Injecta classes hold static methods that wrap a
 * target's procedures, and targets name their injecta through @InjectBy. The injectas record into
 * the shared static fields below, which the tests reset before a call and read after it, so the
 * tests depend on running one at a time. Overlap, Inst, Both, NoInvoke, Gone and Same are built to
 * be refused, each with a message the tests look for.
 */
package impl.dorrilor.inject;

import java.lang.reflect.ProcKind;
import java.lang.reflect.Visible;
import java.util.ArrayList;

import dorrilor.inject.AsStaticField;
import dorrilor.inject.InjectBy;
import dorrilor.inject.Injecta;
import dorrilor.inject.InjectaSkip;
import dorrilor.inject.Injectas;
import dorrilor.inject.Injected;
import dorrilor.inject.InjectedArgs;
import dorrilor.inject.InjectedResult;

/** Injectas and targets for InjectRulesTest: no lambdas, no private members (they are rewritten). */
public class Fx {
    /**
     * Holds the last Rec made by Probe; it stays null when Probe leaves early through
     * returnDefault, and the test checks for that.
     */
    public static Rec rec;
    /**
     * Probe sets k to the first dimension of a multi-array derived from argN, while Early reads k
     * as its mode.
     */
    public static int total, calls, k;
    public static long sum;
    /**
     * When true, Probe returns the default before it records anything or invokes the target.
     */
    public static boolean off;
    public static StringBuilder log = new StringBuilder();

    /**
     * Collects arguments and then the result in call order by acting as both the args and the
     * result sink; each overload boxes its value into the list, and readArgN records the count as
     * text, e.g. "n3".
     */
    public static class Rec extends ArrayList<Object> implements InjectedArgs, InjectedResult {
        public void readArgN(int n) { add("n" + n); }
        public void readArg(int i, boolean v) { add(v); }
        public void readArg(int i, char v) { add(v); }
        public void readArg(int i, int v) { add(v); }
        public void readArg(int i, long v) { add(v); }
        public void readArg(int i, float v) { add(v); }
        public void readArg(int i, double v) { add(v); }
        public void readArg(int i, Object v) { add(v); }
        public void readResult(boolean v) { add(v); }
        public void readResult(char v) { add(v); }
        public void readResult(int v) { add(v); }
        public void readResult(long v) { add(v); }
        public void readResult(float v) { add(v); }
        public void readResult(double v) { add(v); }
        public void readResult(Object v) { add(v); }
    }

    /** Every placeholder; arguments as fields (one static); switches, a multi-array and a catch. */
    public static class Probe {
        @Injecta
        public static void injecta(@AsStaticField int total, int calls, long sum) {
            Injected.checkInject();
            total++;
            calls++;
            // Each call adds the argument count, so each call to i(int, long, float) adds 3.
            sum += Injected.getArgN();
            Fx.total = total; Fx.calls = calls; Fx.sum = sum;
            // Leaving here happens before rec is assigned, so rec stays null.
            if (off) Injected.returnDefault();
            Rec r = new Rec();
            rec = r;
            r.add(Injected.getName()); r.add(Injected.getDesc()); r.add(Injected.getNameDesc());
            r.add(Injected.getObject()); r.add(Injected.getClazz()); r.add(Injected.getObjectOrClazz());
            r.add(Injected.getArgN());
            int n;
            // argN 0, 1, 2 and 3+ map to n = 1, 2, 3 and 4; the second switch maps n*1000 of 1000
            // to 5 and 3000 to 6, and leaves other values as they are. So k is 5, 2, 6 and 4 for
            // 0, 1, 2 and 3+ arguments, e.g. argN 1 gives 2, then 2000 matches nothing and k is 2.
            switch (Injected.getArgN()) { case 0: n = 1; break; case 1: n = 2; break; case 2: n = 3; break; default: n = 4; }
            switch (n * 1000) { case 1000: n = 5; break; case 3000: n = 6; break; case -9: n = 7; break; default: }
            k = new int[n][2].length;
            Injected.readArgs(r);
            try {
                // The first invoke runs the target; sw(99) throws IllegalStateException here, its
                // message is recorded and the default is returned.
                Injected.invoke();
            } catch (IllegalStateException e) {
                r.add(e.getMessage());
                Injected.returnDefault();
            }
            // The second invoke runs the body again, so each call to a target raises its counter
            // by two.
            Injected.invoke();
            Injected.readResult(r);
            Injected.returns();
        }
    }

    /**
     * T has a procedure for each result kind (boolean, int, long, double, Object, void, plus a
     * static one), and sw has its own try/catch, two switches and several returns.
     */
    @InjectBy(Probe.class)
    public static class T {
        public int n;
        public static int sn;
        public boolean z(boolean a, char c) { n++; return !a; }
        public int i(int a, long b, float f) { n++; return a + (int) b; }
        public static long j(long a) { sn++; return a * 2; }
        public double d(double a) { n++; return a / 2; }
        public Object o(String s, int[] x) { n++; return s + x.length; }
        public void v() { n++; }
        public int sw(int a) {
            n++;
            try {
                if (a < 0) throw new IllegalArgumentException();
            } catch (IllegalArgumentException e) {
                return -1;
            }
            if (a == 99) throw new IllegalStateException("ise");
            switch (a) { case 0: return 100; case 1: return 101; case 2: return 102; default: }
            switch (a) { case 10: return 7; case 1000: return 8; default: }
            return a;
        }
    }

    /**
     * For U.m the test expects "CSABmbasc": outer C first, then S, then the inner A and B in
     * listed order, then the target, each unwinding in reverse.
     */
    @Injectas(inner = {A.class, B.class}, outer = C.class)
    public static class S { @Injecta public static void injecta() { log.append('S'); Injected.invoke(); log.append('s'); Injected.returns(); } }
    public static class A { @Injecta public static void injecta() { log.append('A'); Injected.invoke(); log.append('a'); Injected.returns(); } }
    public static class B { @Injecta public static void injecta() { log.append('B'); Injected.invoke(); log.append('b'); Injected.returns(); } }
    public static class C { @Injecta public static void injecta() { log.append('C'); Injected.invoke(); log.append('c'); Injected.returns(); } }
    @InjectBy(S.class)
    public static class U { public void m() { log.append('m'); } }

    public static class Disjoint {
        /**
         * a takes only static procedures and b only public instance ones; V.p is package-private
         * and matches neither, so it runs unwrapped.
         */
        @Injecta(kind = ProcKind.CLASS)
        public static void a() { log.append('1'); Injected.invoke(); Injected.returns(); }
        @Injecta(kind = ProcKind.OBJECT, visible = Visible.PUBLIC)
        public static void b() { log.append('2'); Injected.invoke(); Injected.returns(); }
    }
    @InjectBy(Disjoint.class)
    public static class V {
        public static void s() { log.append('s'); }
        public void o() { log.append('o'); }
        void p() { log.append('p'); }
    }

    /** A return before the invoke leaves with the default value, one after it with the result. */
    public static class Early {
        /**
         * k 1 returns before invoke, so m never runs and yields 0 with an empty log; k 2 returns
         * after invoke, with result 3 and log "em"; otherwise the log is "emx".
         */
        @Injecta public static void injecta() { if (k == 1) return; log.append('e'); Injected.invoke(); if (k == 2) return; log.append('x'); Injected.returns(); }
    }
    @InjectBy(Early.class)
    public static class W { public int m() { log.append('m'); return 3; } }

    /**
     * A public static procedure would match both a and b, so the config is refused as not
     * disjoint.
     */
    public static class Overlap {
        @Injecta(kind = ProcKind.CLASS) public static void a() { Injected.invoke(); }
        @Injecta(visible = Visible.PUBLIC) public static void b() { Injected.invoke(); }
    }
    /**
     * An instance injecta method is refused with a message about static.
     */
    public static class Inst { @Injecta public void injecta() { Injected.invoke(); } }
    @InjectaSkip
    public static class Both { @Injecta public static void injecta() { Injected.invoke(); } }
    /**
     * The injecta never calls Injected.invoke, so injecting NoInv fails.
     */
    public static class NoInvoke { @Injecta public static void injecta() { Injected.checkInject(); } }
    /**
     * The test loader hides this class, so resolving it for Miss fails with "Gone not found".
     */
    public static class Gone { @Injecta public static void injecta() { Injected.invoke(); Injected.returns(); } }

    @InjectBy(NoInvoke.class)
    public static class NoInv { public void m() {} }
    @InjectBy(Gone.class)
    public static class Miss { public void m() {} }
    /**
     * The class and its method both name S, which is refused with a message containing "equaled".
     */
    @InjectBy(S.class)
    public static class Same { @InjectBy(S.class) public void m() {} }
}
