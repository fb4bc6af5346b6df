/*
 * Stand-in for the extended platform: the members of the platform's java.lang.Throwable that the
 * JDK's lacks. stubs.PatchBuilder merges them into the JDK's Throwable.
 */
package java.lang;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;

abstract class ThrowableMembers {

    /** This as a RuntimeException: itself where it is one, an Error thrown as it is, else wrapped. */
    public RuntimeException toRuntimeException() {
        Throwable t = (Throwable) (Object) this;
        if (t instanceof RuntimeException) return (RuntimeException) t;
        if (t instanceof Error) throw (Error) t;
        return new UndeclaredThrowableException(t);
    }

    /**
     * The exception inside the reflective wrappers (InvocationTargetException,
     * UndeclaredThrowableException): the one that the invoked code threw. An Error is thrown.
     */
    public Exception getInner() {
        Throwable t = (Throwable) (Object) this;
        while ((t instanceof InvocationTargetException || t instanceof UndeclaredThrowableException) && t.getCause() != null) {
            t = t.getCause();
        }
        if (t instanceof Error) throw (Error) t;
        return t instanceof Exception ? (Exception) t : new UndeclaredThrowableException(t);
    }
}
