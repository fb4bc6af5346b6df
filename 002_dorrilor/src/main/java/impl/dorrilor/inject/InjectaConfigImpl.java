/*
 * Describes one injecta class: its Injecta-annotated static procedures, the retained bytecode of
 * each, and the inner and outer injecta classes listed by Injectas at class or procedure level.
 * For an injected procedure, searchInjecta picks the first Injecta whose visible and kind filters
 * match it, and the other lookups index their parallel arrays by that position. getInjectas
 * flattens the tree depth-first in the order inners, own injecta, outers. Instances are cached per
 * class through P, and buildMulti resolves nested classes through P too, so nested configs are
 * built together with the outer one.
 */
package impl.dorrilor.inject;

import java.lang.bytecode.Bytecode;
import java.lang.bytecode.Procedure;
import java.lang.reflect.Method;
import java.lang.reflect.ProcKind;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import dorrilor.inject.InjectException;
import dorrilor.inject.Injecta;
import dorrilor.inject.InjectaConfig;
import dorrilor.inject.InjectaSkip;
import dorrilor.inject.Injectas;

/**
 * 
 * @package-name    impl.dorrilor.inject
 * @class-name      InjectaConfigImpl
 */
public final class InjectaConfigImpl implements InjectaConfig {

    public static final InjectaConfig.Provider P = new InjectaConfig.Provider() {
        @Override
        public InjectaConfig provide(Class injecta) throws Exception {
            // On a cache miss the config is built and stored under the injecta class; later calls
            // for that class return the cached instance.
            InjectaConfig ic = getCache(injecta);
            if (ic == null) {
                synchronized (injecta) {
                    ic = new InjectaConfigImpl(injecta);
                    setCache(injecta, ic);
                }
            }
            return ic;
        }
    };

    private static final Injecta[] EMPTY_INJECTAS = new Injecta[0];
    private static final Procedure[] EMPTY_PROCS = new Procedure[0];
    private static final List<InjectaConfig>[] EMPTY_LISTS = new List[0];
    private static final List<InjectaConfig> EMPTY_LIST = Collections.emptyList();    

    private final Class<?> iaCls;
    private final Injecta[] injectas;
    private final Procedure[] procs;
    private final List<InjectaConfig>[] innerss;
    private final List<InjectaConfig>[] outerss;

    private InjectaConfigImpl(Class<?> injectaClass) throws Exception {
        iaCls = injectaClass;
        Method[] ms = iaCls.getDeclaredMethodsFiltered(0, Injecta.class);
        // The class must carry InjectaSkip exactly when it declares no Injecta procedure; a
        // mismatch either way throws.
        if (ms.length <= 0 != (iaCls.getAnnotation(InjectaSkip.class) != null)) {
            throw new InjectException("inconsistent injecta skipping annotation and actual injecta procedures");
        }
        if (ms.length <= 0) {
            injectas = EMPTY_INJECTAS;
            procs = EMPTY_PROCS;
            innerss = EMPTY_LISTS;
            outerss = EMPTY_LISTS;
            return;
        }

        if (getBytecode() == null) {
            throw new InjectException("the injecta class must have retained bytecode");
        }
        for (Method m: ms) {
            if (m.getKind().isMatching(ProcKind.NOTCLASS)) {
                throw new InjectException("injecta procedure must be class-kind static");
            }
        }
        // every procedure with multi-injecta must be an injecta procedure
        Method[] sms = iaCls.getDeclaredMethodsFiltered(0, Injectas.class);
        for (Method m: sms) {
            if (m.getAnnotation(Injecta.class) == null) {
                throw new InjectException("multi-injecta must annotate injecta procedure");
            }
        }
        Injectas clsIas = iaCls.getAnnotation(Injectas.class);
        List<InjectaConfig> clsInner = buildMulti(clsIas != null? clsIas.inner() : null);
        List<InjectaConfig> clsOuter = buildMulti(clsIas != null? clsIas.outer() : null);

        injectas = new Injecta[ms.length];
        procs = new Procedure[ms.length];
        innerss = new List[ms.length];
        outerss = new List[ms.length];
        for (int i = 0; i < ms.length; i++) {
            injectas[i] = ms[i].getAnnotation(Injecta.class);
        }
        // Every pair with j < i is compared, and the config is rejected if both the visible and
        // kind filters of two procedures match each other, because searchInjecta returns only the
        // first match for a target.
        for (int i = 1; i < ms.length; i++) {
            for (int j = 0; j < i; j++) {
                if (injectas[i].visible().isMatching(injectas[j].visible()) &&
                        injectas[i].kind().isMatching(injectas[j].kind()))
                {
                    throw new InjectException("all injecta procedures must be disjoint for each injected target");
                }
            }
        }
        for (int i = 0; i < ms.length; i++) {
            // A procedure also marked InjectaSkip keeps a null slot, so getInjecta returns null
            // for its targets while its inners and outers are still applied.
            if (ms[i].getAnnotation(InjectaSkip.class) == null) {
                procs[i] = ms[i].getRetainedBytecodeProc();
            }

            Injectas ias = ms[i].getAnnotation(Injectas.class);
            // A procedure-level Injectas replaces the class-level lists entirely instead of
            // merging with them; a procedure without it shares the class-level lists.
            innerss[i] = ias != null? buildMulti(ias.inner()) : clsInner;
            outerss[i] = ias != null? buildMulti(ias.outer()) : clsOuter;
        }
    }

    private List<InjectaConfig> buildMulti(Class[] cs) throws Exception {
        if (cs == null || cs.length == 0) {
            return EMPTY_LIST;
        }
        List<InjectaConfig> s = new ArrayList<>(cs.length);
        // Classes are added from last to first, so Injectas listing A, B yields the list [B, A],
        // and getInjectas visits B's chain before A's.
        for (int i = cs.length-1; i >= 0; i--) {
            s.add(P.provide(cs[i]));
        }
        return Collections.unmodifiableList(s);
    }

    private int searchInjecta(Bytecode iedB, Procedure iedP) {
        if (iedB != null && iedP != null) {
            for (int i = 0; i < injectas.length; i++) {
                if (injectas[i].visible().isMatching(iedP.getVisible()) &&
                        injectas[i].kind().isMatching(iedP.getKind()))
                {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    public Class<?> getClazz() {
        return iaCls;
    }

    @Override
    public Bytecode getBytecode() {
        return iaCls.getRetainedBytecode();
    }

    @Override
    public Procedure[] getInjectas(Bytecode iedB, Procedure iedP) {
        int ia = searchInjecta(iedB, iedP);
        if (ia < 0) {
            return EMPTY_PROCS;
        }
        // Results are gathered into a fixed 256-slot buffer and trimmed to the count the recursive
        // collector returns. For example, one inner X, this config and one outer Y, each with a
        // matching procedure, give an array of length 3 holding X's, this config's and Y's
        // procedure.
        Procedure[] ps = new Procedure[256];
        return (Procedure[]) Arrays.shrink(ps, 0, getInjectas(ps, 0, this, iedB, iedP));
    }

    /** 
     * Get all injecta for the injected procedure.
     * 
     */
    private int getInjectas(
        Procedure[] ps,
        int psN,
        InjectaConfig ic,
        Bytecode iedB,
        Procedure iedP
    )
    {
        for (InjectaConfig c: ic.getInners(iedB, iedP)) {
            psN = getInjectas(ps, psN, c, iedB, iedP);
        }
        Procedure p = ic.getInjecta(iedB, iedP);
        if (p != null) {
            ps[psN++] = p;
        }
        for (InjectaConfig c: ic.getOuters(iedB, iedP)) {
            psN = getInjectas(ps, psN, c, iedB, iedP);
        }
        return psN;
    }

    @Override
    public Procedure getInjecta(Bytecode iedB, Procedure iedP) {
        int i = searchInjecta(iedB, iedP);
        // Returns null both when no Injecta matches and when the matching procedure is marked
        // InjectaSkip.
        return i >= 0? procs[i] : null;
    }

    @Override
    public List<InjectaConfig> getInners(Bytecode iedB, Procedure iedP) {
        int i = searchInjecta(iedB, iedP);
        return i >= 0? innerss[i] : EMPTY_LIST;
    }

    @Override
    public List<InjectaConfig> getOuters(Bytecode iedB, Procedure iedP) {
        int i = searchInjecta(iedB, iedP);
        return i >= 0? outerss[i] : EMPTY_LIST;
    }
}
