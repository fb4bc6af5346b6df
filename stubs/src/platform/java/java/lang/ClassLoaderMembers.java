/*
 * Stand-in for the extended platform: the members of the platform's java.lang.ClassLoader that the
 * JDK's lacks. stubs.PatchBuilder merges them into the JDK's ClassLoader.
 */
package java.lang;

import java.lang.bytecode.ExtBytecode;
import java.security.ProtectionDomain;

abstract class ClassLoaderMembers {

    /** Defines the class that the edited bytecode describes in this loader, and links it where resolve is set. */
    public Class<?> makeClass(String name, ExtBytecode bytes, ProtectionDomain domain, boolean resolve) {
        byte[] b = new byte[bytes.normalizeByteN()];
        bytes.normalizeTo(b, 0);
        ClassLoader self = (ClassLoader) (Object) this;
        Class<?> c = self.defineClass(name, b, 0, b.length, domain);
        if (resolve) self.resolveClass(c);
        return c;
    }
}
