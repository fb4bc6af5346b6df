/*
 * Buffers written bytes in a queue and later drains them to a channel one buffer at a time. write
 * enqueues a slice of the caller's remaining bytes and marks them consumed; writeQueue writes the
 * head buffer and removes it only once it is fully written. With synch true, add, poll and peek
 * lock on the backing list.
 */
package impl.dorrilor.nio;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.AbstractQueue;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

import dorrilor.core.Provider1;
import dorrilor.nio.QueueWritableChannel;

/**
 * @see #write(ByteBuffer)
 */
public class QueueWritableChannelImpl implements QueueWritableChannel {

    public static final Provider1<QueueWritableChannel, Boolean> P = new Provider1<QueueWritableChannel, Boolean> () { @Override
        public QueueWritableChannel provide(Boolean synch) throws Exception { return new QueueWritableChannelImpl (synch); } };

    private Queue<ByteBuffer> queue;

    /**
     * The wrapper locks on q for add, poll and peek, the queue methods this class calls.
     */
    protected QueueWritableChannelImpl(boolean synch) {
        final Queue q = new LinkedList();
        queue = !synch ? q : new AbstractQueue() {
            @Override public boolean add(Object o) { synchronized (q) { return q.add(o); } }
            @Override public Object poll() { synchronized (q) { return q.poll(); } }
            @Override public Object peek() { synchronized (q) { return q.peek(); } }
            @Override public Iterator iterator() { return null; }
            @Override public int size() { return 0; }
            @Override public boolean offer(Object o) { return false; } };
    }

    @Override
    public boolean isOpen() { return queue != null; }

    @Override
    public void close() throws IOException { queue = null; }

    @Override
    public int write(ByteBuffer b) {
        // slice shares content with the caller's buffer, so those bytes must not change until
        // written out.
        queue.add(b.slice());
        int n = b.remaining(); b.position(b.limit()); return n;
    }

    /**
     * Returns 0 when nothing is queued, -1 when the head buffer was only partly written and stays
     * at the head for the next call, and 1 when one buffer was fully written and dropped.
     */
    @Override
    public int writeQueue(WritableByteChannel ch) throws IOException {
        ByteBuffer b = queue.peek();

        if (b == null) return 0;

        ch.write(b);

        if (b.remaining() > 0) return -1;

        queue.poll();

        return 1;
    }
}
