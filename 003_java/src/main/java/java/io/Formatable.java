/*
 * A destination of formatted text, such as a PrintStream.
 */
package java.io;

public interface Formatable {

    /** Writes args formatted as by String.format(format, args). */
    Formatable format(String format, Object... args);
}
