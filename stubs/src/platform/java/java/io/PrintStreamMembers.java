/*
 * Stand-in for the extended platform: the platform's PrintStream is a java.io.Formatable.
 * stubs.PatchBuilder merges this into the JDK's PrintStream.
 */
package java.io;

abstract class PrintStreamMembers implements Formatable {

    public Formatable format(String format, Object... args) {
        return (Formatable) (Object) ((PrintStream) (Object) this).format(format, args);
    }
}
