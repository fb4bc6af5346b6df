/*
 * Declares a channel that reads bytes into a ByteBuffer, plus a helper that reports a closed
 * channel as end of input.
 */
package java.nio.channels;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface ReadableByteChannel extends Channel {

    public int read(ByteBuffer b) throws IOException;
    
    class Help {
        public static int read(ReadableByteChannel c, ByteBuffer b) throws IOException {
            try {
                return c.read(b);
            } catch (ClosedChannelException e) {
                // A closed channel yields -1, the usual end-of-stream result, so callers can treat
                // it like exhausted input instead of handling an exception.
                return -1;
            }
        }
    }
    
}
