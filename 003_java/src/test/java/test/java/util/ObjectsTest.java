/*
 * Tests that java.util.Objects wraps an array as a map key. Keys compare element by element in
 * order and hash like Arrays.hashCode. The JDK's static Objects helpers keep their usual
 * behaviour.
 */
package test.java.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import org.junit.jupiter.api.Test;

class ObjectsTest {

    @Test
    void arraysAsMapKeys() {
        Map<Objects<Class<?>>, String> m = new HashMap<>();
        m.put(new Objects<>(new Class<?>[] {int.class, String.class}), "x");
        assertEquals("x", m.get(new Objects<>(new Class<?>[] {int.class, String.class})));
        // The same classes in another order form a different key.
        assertNull(m.get(new Objects<>(new Class<?>[] {String.class, int.class})));
        assertNotEquals(new Objects<>(new String[] {"a"}), null);
        assertEquals(new Objects<>(new String[] {}).hashCode(), Arrays.hashCode(new Object[] {}));
    }

    @Test
    void jdkStaticsStillWork() {
        assertEquals("m", assertThrows(NullPointerException.class, () -> Objects.requireNonNull(null, "m")).getMessage());
        assertSame("a", Objects.requireNonNull("a"));
        assertTrue(Objects.equals(null, null) && !Objects.equals("a", null) && Objects.isNull(null));
        assertEquals(Arrays.hashCode(new Object[] {1, 2}), Objects.hash(1, 2));
        assertEquals("null", Objects.toString(null));
    }
}
