package impl.dorrilor.event;

import dorrilor.inject.Injecta;
import dorrilor.inject.Injected;

/**
 * By detecting circularity and returning the default value
 * if circularity detected, this detector blocks infinite recursion
 * and thus avoid infinite event-publishing.
 * 
 * @package-name    impl.dorrilor.event
 * @class-name      CircularDetector
 */
public class CircularDetector {

    /**
     * The body is a template spliced into each injected procedure; a flag already set on this
     * thread means a nested call, which returns the default value instead of recursing.
     */
    @Injecta
    public static void injecta(ThreadLocal<Boolean> invoked) {
        Injected.checkInject();
        if (invoked == null) {
            synchronized (Injected.getObjectOrClazz()) {
                if (invoked == null) {
                    invoked = new ThreadLocal<>();
                }
            }
        }
        if (Boolean.TRUE.equals(invoked.get())) {
            Injected.returnDefault();
        }
        invoked.set(true);
        try {
            Injected.invoke();
        }
        finally {
            // Cleared in finally so an exception from the call does not leave the thread blocked
            // for later calls.
            invoked.set(false);
        }
        Injected.returns();
    }
}
