/*
 * Stand-in for the extended platform (not the project's code): writes the patch directories
 * (--patch-module) that put the platform's classes into the machine's JDK, which lacks them.
 *
 *   java stubs.PatchBuilder <003_java sources> <stubs/src/platform> <output directory>
 *
 * The output directory gets one folder a module (java.base, java.sql, java.instrument). The
 * project's java.* classes are compiled into the module that holds their package; one that the JDK
 * also has is merged into the JDK's class: the project's fields, methods, interfaces and generic
 * signature are added, the project's member winning where both have one, and both static
 * initialisers run. A class XMembers under stubs/src/platform is merged the same way into the JDK's
 * class X: it holds the members of the platform's core classes that the JDK's lack (its abstract
 * methods only make the JDK's method of that name and descriptor public). The members under
 * platform/first are compiled and merged before the project's classes, which call them; the
 * others right after the project's java.base classes, which they use.
 */
package stubs;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.SimpleRemapper;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InnerClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

public final class PatchBuilder {

    static final String[] MODULES = {"java.base", "java.sql", "java.instrument"};
    static final String MEMBERS = "Members";

    private final FileSystem jrt = FileSystems.getFileSystem(URI.create("jrt:/"));
    private final Path out;
    private final Path work;
    private int runs;

    private PatchBuilder(Path out) {
        this.out = out;
        this.work = out.resolveSibling(out.getFileName() + "-work");
    }

    public static void main(String[] args) throws IOException {
        new PatchBuilder(Path.of(args[2])).build(Path.of(args[0]), Path.of(args[1]));
    }

    private void build(Path projectSrc, Path platformSrc) throws IOException {
        deleteTree(out);
        deleteTree(work);
        for (String m : MODULES) Files.createDirectories(out.resolve(m));

        // AbstractStringBuilder is public on the platform.
        ClassNode asb = jdkClass("java/lang/AbstractStringBuilder");
        asb.access |= Opcodes.ACC_PUBLIC;
        write(out.resolve("java.base"), asb);

        Path first = platformSrc.resolve("first");
        compileAndMerge("java.base", first, sources(first));
        List<Path> project = sources(projectSrc);
        for (String m : MODULES) {
            List<Path> files = new ArrayList<>();
            for (Path f : project) {
                if (moduleOf(projectSrc.relativize(f.getParent())).equals(m)) files.add(f);
            }
            compileAndMerge(m, projectSrc, files);
            if (m.equals("java.base")) {
                Path later = platformSrc.resolve("java");
                compileAndMerge(m, later, sources(later));
            }
        }
    }

    /** Compiles the files into the module m against the patch written so far, then merges the classes into it. */
    private void compileAndMerge(String m, Path root, List<Path> files) throws IOException {
        if (files.isEmpty()) return;
        Path stage = work.resolve("src" + ++runs);
        Path classes = work.resolve("classes" + runs);
        Files.createDirectories(classes);
        for (Path f : files) {
            Path to = stage.resolve(root.relativize(f).toString());
            Files.createDirectories(to.getParent());
            Files.copy(f, to);
        }
        List<String> args = new ArrayList<>(List.of("-nowarn", "-g", "-XDstringConcat=inline", "-d", classes.toString()));
        args.add("--patch-module");
        args.add(m + "=" + out.resolve(m) + java.io.File.pathSeparator + stage);
        for (String o : MODULES) {
            if (o.equals(m)) continue;
            args.add("--patch-module");
            args.add(o + "=" + out.resolve(o));
        }
        args.add("--add-exports");
        args.add("java.base/java.lang.bytecode=java.instrument");
        for (Path f : files) args.add(stage.resolve(root.relativize(f).toString()).toString());
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) != 0) {
            throw new IllegalStateException("javac failed for " + m);
        }
        try (Stream<Path> s = Files.walk(classes)) {
            for (Path c : s.filter(p -> p.toString().endsWith(".class")).collect(Collectors.toList())) {
                String name = classes.relativize(c).toString().replace('\\', '/');
                name = name.substring(0, name.length() - 6);
                ClassNode given = read(Files.readAllBytes(c), null, null);
                String target = name;
                boolean members = name.endsWith(MEMBERS) && jdkPath(name.substring(0, name.length() - MEMBERS.length())) != null;
                if (members) {
                    target = name.substring(0, name.length() - MEMBERS.length());
                    given = read(Files.readAllBytes(c), name, target);
                }
                String mod = moduleOf(target.substring(0, Math.max(0, target.lastIndexOf('/'))));
                Path done = out.resolve(mod).resolve(target + ".class");
                ClassNode base = Files.exists(done) ? read(Files.readAllBytes(done), null, null)
                    : jdkPath(target) != null ? jdkClass(target) : null;
                write(out.resolve(mod), base == null ? given : merge(base, given, members));
            }
        }
    }

    /** Adds the members of add to base, add's member winning where both have one. */
    static ClassNode merge(ClassNode base, ClassNode add, boolean members) {
        for (String i : add.interfaces) {
            if (base.interfaces.contains(i)) continue;
            base.interfaces.add(i);
            if (members && base.signature != null) base.signature += "L" + i + ";";
        }
        if (!members) {
            if (add.signature != null) base.signature = add.signature;
            base.access = add.access | (base.access & Opcodes.ACC_PUBLIC);
        }
        for (FieldNode f : add.fields) {
            base.fields.removeIf(g -> g.name.equals(f.name));
            base.fields.add(f);
        }
        MethodNode clinit = null;
        for (MethodNode m : add.methods) {
            if (members && (m.access & Opcodes.ACC_ABSTRACT) != 0) {
                for (MethodNode b : base.methods) {
                    if (b.name.equals(m.name) && b.desc.equals(m.desc)) {
                        b.access = b.access & ~(Opcodes.ACC_PRIVATE | Opcodes.ACC_PROTECTED) | Opcodes.ACC_PUBLIC;
                    }
                }
                continue;
            }
            if (members && m.name.equals("<init>")) continue;
            if (m.name.equals("<clinit>")) {
                clinit = m;
                continue;
            }
            base.methods.removeIf(b -> b.name.equals(m.name) && b.desc.equals(m.desc));
            // One that differs from a method of base in its return type alone is a bridge, which javac passes over.
            String params = m.desc.substring(0, m.desc.indexOf(')') + 1);
            if (members && base.methods.stream().anyMatch(b -> b.name.equals(m.name) && b.desc.startsWith(params))) {
                m.access |= Opcodes.ACC_SYNTHETIC | Opcodes.ACC_BRIDGE;
            }
            base.methods.add(m);
        }
        if (clinit != null) addClinit(base, clinit);
        if (add.innerClasses != null) {
            for (InnerClassNode n : add.innerClasses) {
                base.innerClasses.removeIf(o -> o.name.equals(n.name));
                base.innerClasses.add(n);
            }
        }
        if (add.nestMembers != null) {
            if (base.nestMembers == null) base.nestMembers = new ArrayList<>();
            for (String n : add.nestMembers) if (!base.nestMembers.contains(n)) base.nestMembers.add(n);
        }
        return base;
    }

    /** Runs clinit after base's own static initialiser. */
    private static void addClinit(ClassNode base, MethodNode clinit) {
        MethodNode own = null;
        for (MethodNode m : base.methods) if (m.name.equals("<clinit>")) own = m;
        if (own == null) {
            base.methods.add(clinit);
            return;
        }
        clinit.name = "clinit$platform";
        clinit.access = Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC;
        base.methods.add(clinit);
        // A static final field may only be set in <clinit>: the ones that the moved code sets lose final.
        for (AbstractInsnNode i : clinit.instructions) {
            if (i.getOpcode() == Opcodes.PUTSTATIC && ((FieldInsnNode) i).owner.equals(base.name)) {
                for (FieldNode f : base.fields) if (f.name.equals(((FieldInsnNode) i).name)) f.access &= ~Opcodes.ACC_FINAL;
            }
        }
        boolean itf = (base.access & Opcodes.ACC_INTERFACE) != 0;
        for (AbstractInsnNode i : own.instructions.toArray()) {
            if (i.getOpcode() == Opcodes.RETURN) {
                own.instructions.insertBefore(i, new MethodInsnNode(Opcodes.INVOKESTATIC, base.name, clinit.name, "()V", itf));
            }
        }
    }

    private static ClassNode read(byte[] b, String from, String to) {
        ClassNode n = new ClassNode();
        new ClassReader(b).accept(from == null ? n : new ClassRemapper(n, new SimpleRemapper(from, to)), 0);
        return n;
    }

    private static void write(Path dir, ClassNode n) throws IOException {
        ClassWriter w = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        n.accept(w);
        Path p = dir.resolve(n.name + ".class");
        Files.createDirectories(p.getParent());
        Files.write(p, w.toByteArray());
    }

    private ClassNode jdkClass(String name) throws IOException {
        return read(Files.readAllBytes(jdkPath(name)), null, null);
    }

    /** The JDK's class file of that internal name, or null. */
    private Path jdkPath(String name) {
        for (String m : MODULES) {
            Path p = jrt.getPath("/modules", m, name + ".class");
            if (Files.exists(p)) return p;
        }
        return null;
    }

    /** The module of the JDK that holds the package, java.base for a package the JDK lacks. */
    private String moduleOf(Path pkg) {
        return moduleOf(pkg.toString().replace('\\', '/'));
    }
    private String moduleOf(String pkg) {
        Path p = jrt.getPath("/packages", pkg.replace('/', '.'));
        if (Files.isDirectory(p)) {
            try (Stream<Path> s = Files.list(p)) {
                for (Path m : (Iterable<Path>) s::iterator) {
                    String n = m.getFileName().toString();
                    for (String o : MODULES) if (o.equals(n)) return n;
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return "java.base";
    }

    private static List<Path> sources(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return new ArrayList<>();
        try (Stream<Path> s = Files.walk(dir)) {
            return s.filter(p -> p.toString().endsWith(".java")).sorted().collect(Collectors.toList());
        }
    }

    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : s.sorted(Collections.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
