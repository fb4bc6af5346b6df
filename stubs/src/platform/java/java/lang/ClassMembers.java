/*
 * Stand-in for the extended platform: the members of the platform's java.lang.Class that the JDK's
 * lacks. stubs.PatchBuilder merges them into the JDK's Class.
 */
package java.lang;

import java.lang.annotation.Annotation;
import java.lang.bytecode.Bytecode;
import java.lang.bytecode.Element;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Bytes;
import java.util.BytesSimple;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

abstract class ClassMembers {

    /** Whatever a user of the class keeps with it. */
    private transient volatile Object memo;

    public Object getMemo() {
        return memo;
    }

    public void setMemo(Object v) {
        memo = v;
    }

    private Class<?> self() {
        return (Class<?>) (Object) this;
    }

    /** Adds this class, its superclasses and all its superinterfaces (and Object, for an interface) to classes. */
    public void getHierarchic(Collection<Class<?>> classes) {
        for (Class<?> c = self(); c != null; c = c.getSuperclass()) {
            addInterfaces(c, classes);
        }
        if (self().isInterface()) classes.add(Object.class);
    }

    private static void addInterfaces(Class<?> c, Collection<Class<?>> classes) {
        if (classes.contains(c)) return;
        classes.add(c);
        for (Class<?> i : c.getInterfaces()) addInterfaces(i, classes);
    }

    /** The public methods of the class with the inherited ones, those of Object too for an interface, one a name and descriptor. */
    public Method[] getAllMethods() {
        Map<String, Method> ms = new LinkedHashMap<>();
        ArrayList<Method> all = new ArrayList<>(Arrays.asList(self().getMethods()));
        if (self().isInterface()) all.addAll(Arrays.asList(Object.class.getMethods()));
        for (Method m : all) ms.putIfAbsent(m.getName() + Arrays.toString(m.getParameterTypes()) + m.getReturnType(), m);
        return ms.values().toArray(new Method[0]);
    }

    /** The JVM type descriptor, such as I, [I or Ljava/lang/String;. */
    public String getDescriptor() {
        return self().descriptorString();
    }

    public Bytes getDescriptorUtf() {
        return new BytesSimple(Element.chars2Utf(getDescriptor()), false);
    }

    /** The name as the class file has it: java/lang/String, or the descriptor for an array. */
    public Bytes getInternalUtf() {
        return new BytesSimple(Element.chars2Utf(self().isArray() ? getDescriptor() : getInternalName(self().getName())), false);
    }

    /** The binary name without the package: Outer$Inner for a.b.Outer$Inner. */
    public String getSelfName() {
        String n = self().getName();
        return n.substring(n.lastIndexOf('.') + 1);
    }

    /** Initializes the class, if it isn't already. */
    public void initialize() {
        jdk.internal.misc.Unsafe.getUnsafe().ensureClassInitialized(self());
    }

    /** The class file that the loader kept for this class, where a transformer asked for it; else null. */
    public Bytecode getRetainedBytecode() {
        return RetainedBytecodes.get(self());
    }

    /** The declared methods that have all the modifiers given and, unless it is null, the annotation. */
    public Method[] getDeclaredMethodsFiltered(int modifiers, Class<? extends Annotation> annotation) {
        ArrayList<Method> ms = new ArrayList<>();
        for (Method m : self().getDeclaredMethods()) {
            if ((m.getModifiers() & modifiers) == modifiers && (annotation == null || m.getAnnotation(annotation) != null)) ms.add(m);
        }
        return ms.toArray(new Method[0]);
    }

    /** A class name in the package (dotted, "" for none) made of the prefix and the id. */
    public static String generateName(int id, String pkgName, String prefix) {
        return (pkgName.isEmpty() ? "" : pkgName + '.') + prefix + id;
    }

    /** The internal form (a/b/C) of a class name (a.b.C). */
    public static String getInternalName(String className) {
        return className.replace('.', '/');
    }
}
