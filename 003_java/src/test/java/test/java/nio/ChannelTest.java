/*
 * Checks ReadableByteChannel.Help.read, which returns the number of bytes read, then -1 at end of
 * stream. It also returns -1 for a closed channel, while any other IOException passes through to
 * the caller.
 */
package test.java.nio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.*;
import org.junit.jupiter.api.Test;

class ChannelTest {

    @Test
    void helpReadsDataThenEnd() throws IOException {
        ReadableByteChannel c = Channels.newChannel(new ByteArrayInputStream(new byte[] {1, 2, 3}));
        ByteBuffer b = ByteBuffer.allocate(8);
        // All three source bytes fit in the eight-byte buffer, so one call reads them all and the
        // next call finds the end.
        assertEquals(3, ReadableByteChannel.Help.read(c, b));
        assertEquals(-1, ReadableByteChannel.Help.read(c, b));
        assertEquals(3, b.position());
    }

    @Test
    void closedChannelIsEndButOtherErrorsPass() throws IOException {
        ReadableByteChannel c = Channels.newChannel(new ByteArrayInputStream(new byte[] {1}));
        c.close();
        // Reading a channel that is already closed counts as end of stream, not as an error.
        assertEquals(-1, ReadableByteChannel.Help.read(c, ByteBuffer.allocate(8)));
        ReadableByteChannel bad = new ReadableByteChannel() {
            public int read(ByteBuffer b) throws IOException { throw new IOException("x"); }
            public boolean isOpen() { return true; }
            public void close() {}
        };
        assertThrows(IOException.class, () -> ReadableByteChannel.Help.read(bad, ByteBuffer.allocate(1)));
    }
}
