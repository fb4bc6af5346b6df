/*
 * Checks load-time injection of Circular by its detector. A child loader defines Circular and
 * CircularDetector itself, and UtilTransform.setup registers InjectTransfomer for that loader.
 * Reflective calls then show three things: a nested recursive call gets the default result instead
 * of recursing, an exception leaves the detector usable, and the detector class keeps its
 * bytecode, marked as already injected.
 */
package impl.dorrilor.event;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.instrument.UtilTransform;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.jupiter.api.Test;

import dorrilor.inject.InjectingClass;
import impl.dorrilor.inject.InjectTransfomer;

class CircularDetectorTest {

    /** The README's load-time example: the host registers InjectTransfomer for a loader, and no more. */
    @Test
    void injectsAsTheLoaderLoads() throws Exception {
        String n = "impl.dorrilor.event.Circular";
        URL[] at = {getClass().getProtectionDomain().getCodeSource().getLocation(),
            InjectTransfomer.class.getProtectionDomain().getCodeSource().getLocation()};
        // Only these two names are defined by this loader rather than delegated to the parent, so
        // they pass through the transformer registered for it; every other name delegates as
        // usual.
        try (URLClassLoader l = new URLClassLoader(at, getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String c, boolean r) throws ClassNotFoundException {
                if (!c.equals(n) && !c.equals(n + "Detector")) return super.loadClass(c, r);
                synchronized (getClassLoadingLock(c)) {
                    Class<?> k = findLoadedClass(c);
                    // Checking findLoadedClass under the class-loading lock stops a second request
                    // from defining the same class twice.
                    return k != null ? k : findClass(c);
                }
            }
        }) {
            UtilTransform.setup(InjectTransfomer.P.provide(), l);
            Class<?> c = l.loadClass(n);
            Object o = c.getConstructor().newInstance();
            // depth(5) returns 1 and counts one call: the outer call runs, its call to depth(4) is
            // caught as circular and yields int's default 0, so the result is 1 + 0.
            assertEquals(1, c.getMethod("depth", int.class).invoke(o, 5), "the inner call gets the default");
            assertEquals(1, c.getField("calls").get(o));
            // sum(5) works the same way for a static method: 5 + sum(4), where the inner call
            // yields long's default 0.
            assertEquals(5L, c.getMethod("sum", long.class).invoke(null, 5L));
            assertThrows(Exception.class, () -> c.getMethod("depth", int.class).invoke(o, 99));
            // depth(99) threw above, yet depth(3) again returns 1, so the in-call state was reset
            // on the way out.
            assertEquals(1, c.getMethod("depth", int.class).invoke(o, 3), "the flag is cleared after an exception");
            assertTrue(InjectingClass.isAlready(l.loadClass(n + "Detector").getRetainedBytecode()), "the injecta keeps its bytecode, marked");
        }
    }
}
