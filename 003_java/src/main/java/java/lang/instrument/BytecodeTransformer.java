/*
 * A transformer of the classes a class loader defines, registered for that loader by
 * UtilTransform.setup; the VM's class-loading hook runs it on each class as it is loaded.
 */
package java.lang.instrument;

import java.lang.bytecode.Bytecode;

public interface BytecodeTransformer {

    /** Looks at, and may change through UtilTransform.toExtBytecode, the class of context. */
    void transform(LoadingContext context) throws Exception;

    /** A class being loaded. */
    interface LoadingContext {

        /** The class file as the loader read it. */
        Bytecode getBytecode();

        /** The loader that defines the class. */
        ClassLoader getLoaderDefining();

        /** Asks that the class keep its final bytecode, for Class.getRetainedBytecode(). */
        void needRetainBytecode();
    }
}
