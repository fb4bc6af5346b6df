/*
 * Declares accessors for a member's name, JVM type descriptor and signature, each offered both as
 * a String and as a Bytes value.
 */
package java.lang.reflect;

import java.util.Bytes;

public interface Descriptable {

    /**
     * @see {@link #getName() }
     */
    Bytes getNameUtf();

    /**
     * Returns the descriptor of the member as the JVM type descriptor.
     * 
     * @return the descriptor
     * @see {@link #getName() }
     */
    String getDescriptor();

    /**
     * Bytes form of getDescriptor.
     */
    Bytes getDescriptorUtf();

    /**
     * Returns the signature of the member, or {@code null} if there is no
     * signature.
     * 
     * @return a signature or {@code null}
     */
    String getSignature();

    /**
     * @see {@link #getSignature() }
     */
    Bytes getSignatureUtf();

}
