/*
 * Load-time transformer, shared as one instance, with two jobs. It applies injections to classes
 * whose constant pool references InjectBy. It also marks classes that declare Injecta procedures
 * or carry Injecta, so their bytecode is retained for use as injecta sources. Classes in the
 * inject packages and classes already marked are left alone.
 */
package impl.dorrilor.inject;

import java.lang.instrument.BytecodeTransformer;
import java.lang.instrument.UtilTransform;

import dorrilor.core.Provider0;
import dorrilor.inject.InjectBy;
import dorrilor.inject.Injecta;

/**
 * 
 * @package-name    impl.dorrilor.inject
 * @class-name      InjectTransfomer
 */
public final class InjectTransfomer implements BytecodeTransformer {

    public static class Provider implements Provider0<BytecodeTransformer> {

        private Provider() {
        }

        @Override
        public BytecodeTransformer provide() {
            return I;
        }
    }


    public static final Provider P = new Provider();

    private static final InjectTransfomer I = new InjectTransfomer();

    /**
     * Forces InjectBy and InjectingClassImpl to be initialized when the singleton is created,
     * ahead of the first transform call.
     */
    private InjectTransfomer() {
        InjectBy.class.initialize();
        InjectingClassImpl.class.initialize();
    }

    @Override
    public void transform(LoadingContext context) throws Exception {
        if (UtilTransform.classNameStarts(context, InjectBy.class.getPackageName(), this.getClass().getPackageName())) {
            // the inject packages themselves are never injected
            return;
        }
        if (InjectingClassImpl.isAlready(context.getBytecode())) {
            return;
        }
        // The constant-pool check is a cheap filter: a class whose pool lacks the InjectBy
        // descriptor cannot carry that annotation.
        if (UtilTransform.constantUtf(context, InjectBy.class.getDescriptorUtf())) {
            InjectingClassImpl.P.provide(
                InjectaConfigImpl.P,
                InjectingProcImpl.P,
                InjectedImpl.P
            )
            .inject(context.getLoaderDefining(), UtilTransform.toExtBytecode(context));
        }
        if (UtilTransform.constantUtf(context, Injecta.class.getDescriptorUtf()) &&
                (UtilTransform.annoProc(context, Injecta.class) ||
                        UtilTransform.annoClass(context, Injecta.class)))
        {
            InjectingClassImpl.markAlready(UtilTransform.toExtBytecode(context));
            context.needRetainBytecode();
        }
    }
}
