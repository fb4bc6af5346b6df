/*
 * Joins member reflection with descriptor access and exposes a retained bytecode procedure.
 */
package java.lang.reflect;

/**
 * Reflection on a procedure, whether a Java procedure or a foreign one.
 */
public interface Procedure extends Member, Descriptable {
    
    java.lang.bytecode.Procedure getRetainedBytecodeProc();
    
}
