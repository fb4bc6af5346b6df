/*
 * Rewrites a class's bytecode with its injections applied and can write the result under a base
 * directory. The class comes either from a .class file path or from a class name loaded through
 * the injector's class loader. Creating an injector installs a transformer on that loader so that
 * classes it loads keep their bytecode, which the by-name path of inject needs. Both inject
 * overloads end in the Bytecode form, which runs an InjectingClassImpl built from the config,
 * procedure and injected providers and then serializes the normalized bytecode. main calls
 * injectToFile for each name argument, and the -v and -d options apply to the names that follow
 * them.
 */
package impl.dorrilor.inject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Formatable;
import java.io.IOException;
import java.lang.bytecode.Bytecode;
import java.lang.bytecode.ExtBytecode;
import java.lang.instrument.BytecodeTransformer;
import java.lang.instrument.UtilTransform;

import dorrilor.core.Provider1;
import dorrilor.inject.InjectException;

/**
 * <p> Debug injector by operation from commandline or by APIs.
 * 
 * @package-name    impl.dorrilor.inject
 * @class-name      ClassFileInjector
 */
public final class ClassFileInjector {

    public static final Provider1<ClassFileInjector, ClassLoader> P = new Provider1<ClassFileInjector, ClassLoader>() {
        @Override
        public ClassFileInjector provide(ClassLoader cl) {
            return new ClassFileInjector(cl);
        }
    };

    // makes the loader retain the bytecode of every class it loads
    private static final BytecodeTransformer TRANSFORMER = new BytecodeTransformer() {
        @Override
        public void transform(LoadingContext context) throws Exception {
            context.needRetainBytecode();
        }
    };

    private final ClassLoader loader;

    private ClassFileInjector(ClassLoader cl) {
        loader = cl;
        // This must run before any class is loaded by name through this injector; otherwise that
        // class has no retained bytecode and inject(String, int) throws.
        UtilTransform.setup(TRANSFORMER, cl);
    }

    public byte[] inject(
        Bytecode bytes,
        int verbose
    )
        throws Exception
    {
        ExtBytecode ext = new ExtBytecode(bytes);
        InjectingClassImpl.P.provide(
            InjectaConfigImpl.P,
            InjectingProcImpl.P,
            InjectedImpl.P
        )
        .inject(loader, ext);
        // The normalized size is queried first so the output array has its exact length before
        // normalizeTo fills it from offset 0.
        int n = ext.normalizeByteN();
        byte[] bs = new byte[n];
        ext.normalizeTo(bs, 0);
        // A negative verbose value, the default in main, prints nothing; zero or more prints the
        // rewritten bytecode to standard output at that detail level.
        if (verbose >= 0) {
            ext.printTo((Formatable) System.out, "", "", verbose, false);
        }
        return bs;
    }

    public byte[] inject(
        String name,
        int verbose
    )
        throws Exception
    {
        // A name ending in .class is treated as a file path and read whole; any other name is a
        // binary class name such as a.b.C that the loader resolves.
        if (name.endsWith(".class")) {
            File f = new File(name);
            byte[] bs = new byte[(int) f.length()];
            DataInputStream is = new DataInputStream(new FileInputStream(f));
            try {
                is.readFully(bs);
            } finally {
                is.close();
            }
            return inject(
                new Bytecode(bs, 0, bs.length, false),
                verbose
            );
        }
        else {
            Class<?> c = loader.loadClass(name);
            if (c.getRetainedBytecode() == null) {
                throw new InjectException("the class must have retained bytecode");
            }
            return inject(c.getRetainedBytecode(), verbose);
        }
    }

    public File injectToFile(
        String name,
        File baseDir,
        int verbose
    ) 
        throws Exception
    {
        if (!baseDir.isDirectory()) {
            throw new IOException("the base must be a directory");
        }
        byte[] bs = inject(name, verbose);
        // The output path mirrors the input: a .class path is reused relative to baseDir, while a
        // class name a.b.C becomes a/b/C.class under it.
        File f = new File(
            baseDir,
            name.endsWith(".class")?
                name:
                name.replace('.', '/')+".class"
        );
        File dir = f.getParentFile();
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("can not create the directory "+dir.getCanonicalPath());
        }
        FileOutputStream out = new FileOutputStream(f);
        try {
            out.write(bs);
            out.flush();
        } finally {
            out.close();
        }
        return f;
    }

    /** 
     * <pre>
     *  java impl.dorrilor.inject.ClassFileInjector -v<verbose VALUE> -d<directory PATH> <name VALUE>+
     * </pre>
     * 
     */
    public static void main(String[] args) throws Exception {
        int verbose = -1;
        ClassFileInjector inj = P.provide(ClassFileInjector.class.getClassLoader());
        File base = new File(".");
        // Options affect only the names after them, so the arguments "-v2 X -v-1 Y" dump X at
        // level 2 and do not dump Y.
        for (String arg : args) {
            if (arg.startsWith("-v")) {
                verbose = Integer.parseInt(arg.substring(2));
                continue;
            }
            if (arg.startsWith("-d")) {
                base = new File(arg.substring(2));
                System.out.println(": base directory : "+base.getCanonicalPath());
                continue;
            }
            System.out.println(inj.injectToFile(arg, base, verbose).getCanonicalPath());
        }
    }
}
