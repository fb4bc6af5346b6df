/*
 * Runs ClassFileInjector.main as from the command line, with System.out captured, then loads the
 * written class file to confirm that the injected code runs. The output must name the injected
 * procedure and end with the canonical path of the written file.
 */
package impl.dorrilor.inject;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClassFileInjectorTest {

    /** As from the command line: the class named on the class path is injected, printed, written; the file runs injected. */
    @Test
    void writesAClassThatRunsInjected(@TempDir Path d) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The capturing stream flushes on each line, and the finally block restores System.out
        // even if main throws.
        System.setOut(new PrintStream(b, true));
        try {
            ClassFileInjector.main(new String[] {"-v1", "-d" + d, "impl.dorrilor.event.Circular"});
        } finally {
            System.setOut(out);
        }
        File f = d.resolve("impl/dorrilor/event/Circular.class").toFile();
        assertTrue(b.toString().contains("proc depth(I)I") && b.toString().endsWith(f.getCanonicalPath() + System.lineSeparator()), b.toString());
        // The null parent keeps the uninjected Circular on the test class path out of reach, so
        // only the written file is loaded.
        try (URLClassLoader l = new URLClassLoader(new URL[] {d.toUri().toURL()}, null)) {
            Class<?> c = l.loadClass("impl.dorrilor.event.Circular");
            // depth(5) gives 1, not 5, because the inner recursive call is cut off and yields the
            // default 0.
            assertEquals(1, c.getMethod("depth", int.class).invoke(c.getConstructor().newInstance(), 5));
            assertEquals(5L, c.getMethod("sum", long.class).invoke(null, 5L));
        }
    }
}
