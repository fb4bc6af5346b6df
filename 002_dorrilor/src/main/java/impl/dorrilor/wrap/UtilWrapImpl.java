/*
 * Checks an interface and a chosen set of its methods before a wrapper class is generated for it.
 * precheckPackage says which package the generated class must be defined in, precheckMethods
 * validates an explicit method choice, and getDefaultMethods supplies the choice when none is
 * given. getClassDescription turns a generic Type into a class descriptor. The class keeps no
 * state and is used through the single instance I.
 */
package impl.dorrilor.wrap;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import dorrilor.wrap.UtilWrap;

/**
 * Utility of method wrapping.
 */
public final class UtilWrapImpl implements UtilWrap {
    public static final UtilWrap I = new UtilWrapImpl(); 
    
    private UtilWrapImpl() {}
    
    @Override public String precheckPackage(Class<?> clazz) {
        // A public type is reachable from any package, so the empty string means the generated
        // class needs no particular package.
        if ( (clazz.getModifiers() & Modifier.PUBLIC) != 0 ) {
            return "";
        } 
        
        // A non-public type is only accessible from its own package, so the generated class has to
        // join that package; this is refused when the loader is the bootstrap one, which is
        // reported as null.
        if ( clazz.getClassLoader() == null ) {
            throw new IllegalArgumentException("Non-public bootstrap class not allowed");
        }
        
        Package pkg = clazz.getPackage();
        if ( pkg == null ) {
            throw new IllegalArgumentException("Package info of the class not found");
        }
        
        // Every class of a sealed package must come from the same code source, so a generated
        // class could not be added to it.
        if ( pkg.isSealed() ) {
            throw new IllegalArgumentException("Sealed package of non-public class not allowed");
        }
        
        return pkg.getName();
    }
    
    @Override public Set<Method> precheckMethods(
            Class<?> clazz, Collection<Method> methods) throws Exception {
        
        Set<Class<?>> classes = new HashSet<Class<?>>(17);
        clazz.getHierarchic(classes);
        
        Set<Method> checks = new HashSet<Method>(17);
        // A null collection is allowed and yields an empty set.
        if ( methods != null ) for ( Method m: methods ) { // NPE if null elements
            if ( !classes.contains(m.getDeclaringClass()) ) {
                throw new IllegalArgumentException("method is not in the hierarchic of the class");
            }
            // The requested method is swapped for the first entry of clazz.getAllMethods() with
            // the same name and descriptor, so two requests that match the same entry collapse
            // into one.
            m = getMethodMatched(m, clazz.getAllMethods());
            if ( (m.getModifiers() & (Modifier.STATIC | Modifier.FINAL)) != 0 ) {
                throw new IllegalArgumentException("final and static method forbidden");
            }
            checks.add(m);
        }
        return checks;
    }
    
    private Method getMethodMatched(Method m, Method[] methods) {
        for ( Method m2: methods ) {
            if ( m.equalsNameDesc(m2) ) return m2;
        }
        throw new IllegalArgumentException("No signature-matched method");
    }
    
    @Override public Set<Method> getDefaultMethods(Class<?> clazz) {
        Set<Method> ms = new HashSet<Method>(17);
        for ( Method m: clazz.getMethods() ) {
            // && binds tighter than ||, so every abstract method is kept, plus the non-final,
            // non-static, non-synthetic, non-bridge methods declared by clazz itself. For
            // interface I { void a(); default void b() {} } both a and b are kept, while a default
            // method inherited from a superinterface is not.
            if ( (m.getModifiers() & Modifier.ABSTRACT) != 0 ||
                 m.getDeclaringClass().equals(clazz) && (m.getModifiers() & Modifier.FINAL) == 0 &&
                 (m.getModifiers() & Modifier.STATIC) == 0  && !m.isSynthetic() && !m.isBridge() 
                ) ms.add(m);
        }
        return ms;
    }
    
    // precondition: t != null
    static String getClassDescription(Type t) {
        // Reduces a generic type to a class: parameterized to raw type, a variable or wildcard to
        // its first upper bound, a generic array to an array of its component type. Example:
        // List<? extends T> with T extends Number gives List, and T[] gives Number[].
        String dims = "";
        // Each pass peels one layer until a Class remains, and each generic array layer adds one
        // '['. For T[][] with T extends Number the result is "[[" followed by Number's descriptor.
        for (;;) {
            if ( t instanceof Class ) break;
            
            if ( t instanceof ParameterizedType ) {
                t = ((ParameterizedType) t).getRawType();
            } else if ( t instanceof TypeVariable ) {
                t = ((TypeVariable<?>) t).getBounds()[0]; // TODO best actual-type in multi-bounds
            } else if ( t instanceof WildcardType ) {
                t = ((WildcardType) t).getUpperBounds()[0];
            } else if ( t instanceof GenericArrayType ) {
                t = ((GenericArrayType) t).getGenericComponentType(); dims += '[';
            } else {
                throw new IllegalArgumentException("Invalid type");
            }
        }
        return dims + ((Class<?>) t).getDescriptor();
    } 

}
