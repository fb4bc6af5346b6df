/*
 * Applies injections to one class's bytecode in place. inject finds InjectBy at class level and on
 * each procedure with code, resolves the named injecta class through the given loader into a
 * config, and walks that config's inners, own injecta and outers for the procedure. Each matching
 * injecta procedure is inserted through an InjectingProc. During one call, configs are cached per
 * constant index, InjectingProc instances are cached per config, and one Instruction buffer is
 * shared across procedures. The class is marked when done, and a later call on marked bytecode
 * returns without changes.
 */
package impl.dorrilor.inject;

import java.lang.bytecode.Annotation;
import java.lang.bytecode.Annotations;
import java.lang.bytecode.Constants;
import java.lang.bytecode.Element;
import java.lang.bytecode.ExtBytecode;
import java.lang.bytecode.ExtCode;
import java.lang.bytecode.ExtProcedure;
import java.lang.bytecode.Instruction;
import java.lang.bytecode.Procedure;
import java.util.HashMap;

import dorrilor.inject.InjectBy;
import dorrilor.inject.InjectException;
import dorrilor.inject.InjectaConfig;
import dorrilor.inject.Injected;
import dorrilor.inject.InjectingClass;
import dorrilor.inject.InjectingProc;

/**
 * 
 * <p> All injecting config on class-level for go through injected procedures.
 * 
 * <p> Procedures must be disjoint for one injected target having duplicated configs.
 * 
 * <p> For each injected procedure the inner configs are injected first,
 * then the injecta itself, then the outer configs.
 * 
 * @package-name    impl.dorrilor.inject
 * @class-name      InjectingClassImpl
 */
public final class InjectingClassImpl extends InjectingClass {

    public static final InjectingClass.Provider<InjectingClassImpl> P = new InjectingClass.Provider<InjectingClassImpl>() {
        @Override
        public InjectingClassImpl provide(
            InjectaConfig.Provider conf,
            InjectingProc.Provider inj,
            Injected.PProvider ied
        )
        {
            return new InjectingClassImpl(conf, inj, ied);
        }
    };

    // name of the InjectBy annotation property holding the injecta class
    private static final byte[] INJECTBY = Element.chars2Utf("value");

    private final InjectaConfig.Provider confP;

    private final InjectingProc.Provider injPcP;
    private final Injected.PProvider iedPP;

    private InjectingClassImpl(
        InjectaConfig.Provider conf,
        InjectingProc.Provider inj,
        Injected.PProvider ied
    )
    {
        confP = conf;
        injPcP = inj;
        iedPP = ied;
    }

    /** 
     * Scan on every injected procedure of the target class.
     * 
     */
    @Override
    public void inject(ClassLoader context, ExtBytecode bytes) throws Exception {
        int n = bytes.getProcs().getProcN();
        // A class with no procedures returns without being marked, and an already marked class is
        // skipped so it is not injected twice.
        if (n <= 0 || isAlready(bytes)) {
            return;
        }
        Constants cons = bytes.getCons();
        HashMap<Integer, InjectaConfig> confs = new HashMap<Integer, InjectaConfig>(5);
        HashMap<InjectaConfig, InjectingProc> injs = new HashMap<InjectaConfig, InjectingProc>(5);
        // Passing 0 as the class-level index means the class annotation is never rejected as a
        // duplicate, because searchInjected only returns indices above 0.
        int clsInjectaCi = searchInjected(cons, bytes.getAnnoHides(), 0);
        Instruction ins = new Instruction(16384);
        Injected.Provider iedP = iedPP.provide(bytes);
        for (int i = 0; i < n; i++) {
            ExtProcedure p = bytes.getProcs().getProc(i);
            ExtCode code = p.getCode();

            // code == null for skipping some method like native
            if (code != null) {
                // A method-level InjectBy overrides the class-level one, but if it names the same
                // injecta class constant as the class, searchInjected throws.
                int ci = searchInjected(cons, p.getAnnoHides(), clsInjectaCi);
                if (ci < 0) {// not method level
                    ci = clsInjectaCi;// inherit class level
                }
                if (ci >= 0) {
                    // The cache is keyed by constant-pool index, so procedures naming the same
                    // injecta class share one loaded config.
                    InjectaConfig conf = confs.get(ci);// maybe there are many procedures with the same injecta
                    if (conf == null) {
                        // The constant holds an internal name such as a/b/C, which is converted to
                        // a.b.C for loadClass.
                        String name = cons.classDesc2InternalChars(ci).replace('/', '.');
                        Class<?> cls;
                        try {
                            cls = context.loadClass(name);
                        }
                        catch (ClassNotFoundException e) {
                            throw new InjectException("injecta class "+name+" not found");
                        }
                        conf = confP.provide(cls);
                        confs.put(ci, conf);
                    }
                    doInject(conf, iedP, p, ins, injs);
                }
            }
        }
        markAlready(bytes);
    }

    private void doInject(
        InjectaConfig conf,
        Injected.Provider iedP,
        ExtProcedure ied,
        Instruction ins,
        HashMap<InjectaConfig, InjectingProc> injs
    )
        throws Exception
    {
        for (InjectaConfig c: conf.getInners(iedP.getBytecode(), ied)) {
            doInject(c, iedP, ied, ins, injs);
        }
        Procedure p = conf.getInjecta(iedP.getBytecode(), ied);
        if (p != null) {
            // One InjectingProc per config is reused for every procedure of this class; it is
            // created from the injecta's constant pool and the target bytecode.
            InjectingProc inj = injs.get(conf);
            if (inj == null) {
                inj = injPcP.provide(conf.getBytecode().getCons(), iedP.getBytecode());
                injs.put(conf, inj);
            }
            inj.inject(
                p,
                iedP.provide(ied, ins),
                true
            );
        }
        for (InjectaConfig c: conf.getOuters(iedP.getBytecode(), ied)) {
            doInject(c, iedP, ied, ins, injs);
        }
    }

    private static int searchInjected(
        Constants cons,
        Annotations annos,
        int clsInjectaCi
    )
        throws InjectException
    {
        int ai = Annotations.searchAnno(cons, annos, InjectBy.class);
        if (ai < 0) {
            return -1;
        }
        Annotation anno = annos.getAnno(ai);
        int ci = 0;
        // Properties are scanned from last to first for the one named value. Its element value
        // starts with a one-byte tag, so the two-byte class constant index is read one byte past
        // that tag.
        for (int i = anno.getPropN()-1; i >= 0; i--) {
            if (cons.equalsUtf(anno.getPropNameCi(i), INJECTBY)) {
                ci = anno.readU2(anno.getPropValueBi(i)+1/*skip the element value tag*/);
                break;
            }
        }
        // A missing or zero index means the annotation has no usable value property, so the class
        // is rejected as malformed.
        if (ci <= 0) {
            throw new ClassFormatError("invalid annotation for injecting");
        }
        if (ci == clsInjectaCi) {
            throw new InjectException("injecta for injected procedures can not be equaled to that one for injected class");
        }
        return ci;
    }
}
