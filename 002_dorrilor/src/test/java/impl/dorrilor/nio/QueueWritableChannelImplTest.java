/*
 * Checks QueueWritableChannelImpl with synch false and true. write queues all remaining bytes and
 * returns their count, and writeQueue drains them in order to a sink that takes two bytes a write.
 * The expected codes are -1 when the current buffer still has bytes, 1 when it is finished, and 0
 * when the queue is empty.
 */
package impl.dorrilor.nio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

import org.junit.jupiter.api.Test;

import dorrilor.nio.QueueWritableChannel;

class QueueWritableChannelImplTest {

    /** Takes at most two bytes a write, as a full socket buffer would. */
    static final class Sink implements WritableByteChannel {
        final ByteArrayOutputStream got = new ByteArrayOutputStream();
        public int write(ByteBuffer b) { int n = Math.min(2, b.remaining()); for (int i = 0; i < n; i++) got.write(b.get()); return n; }
        public boolean isOpen() { return true; }
        public void close() {}
    }

    @Test void queuesWritesAndDrainsThemInOrder() throws Exception {
        for (boolean synch : new boolean[] { false, true }) {
            QueueWritableChannel q = QueueWritableChannelImpl.P.provide(synch);
            // Position 2 skips "xx", so write queues 3 bytes and leaves a fully consumed.
            ByteBuffer a = ByteBuffer.wrap("xxabc".getBytes()); a.position(2);
            assertEquals(3, q.write(a));
            assertFalse(a.hasRemaining());
            assertEquals(4, q.write(ByteBuffer.wrap("defg".getBytes())));
            Sink s = new Sink();
            assertEquals(-1, q.writeQueue(s)); // ab
            assertEquals(1, q.writeQueue(s));  // c
            assertEquals(-1, q.writeQueue(s)); // de
            assertEquals(1, q.writeQueue(s));  // fg
            assertEquals(0, q.writeQueue(s));
            assertEquals("abcdefg", s.got.toString(), "synch " + synch);
            assertTrue(q.isOpen());
            q.close();
            assertFalse(q.isOpen());
        }
    }
}
