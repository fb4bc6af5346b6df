/*
 * An object that carries one attachment, such as a polled channel's entry.
 */
package java.lang;

public interface Attachable {

    /** The current attachment. */
    <T> T attachment();

    /** Replaces the attachment with a and returns the former one. */
    <T> T attach(Object a);
}
