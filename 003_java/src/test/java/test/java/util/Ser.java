/*
 * Copies an object by serializing it into memory and reading it back, so tests can check what
 * survives serialization.
 */
package test.java.util;

import java.io.*;

public final class Ser {
    private Ser() {}

    /** A serialization round trip of o. */
    @SuppressWarnings("unchecked")
    public static <T> T copy(T o) throws IOException, ClassNotFoundException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(b)) { out.writeObject(o); }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(b.toByteArray()))) { return (T) in.readObject(); }
    }
}
