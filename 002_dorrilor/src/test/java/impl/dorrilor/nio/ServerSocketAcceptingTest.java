/*
 * Tests ServerSocketAccepting through Acc, whose onAccepted records its thread, closes the
 * accepted socket and can throw. One case accepts on a single factory thread until waitClose,
 * which ends that thread and closes the server channel. The other refuses a non-blocking channel
 * and a second start, and checks that a failing onAccepted ends the thread, closes the channel and
 * reaches the factory's uncaught list.
 */
package impl.dorrilor.nio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(20)
class ServerSocketAcceptingTest {

    static final class Acc extends ServerSocketAccepting {
        final List<Thread> by = new CopyOnWriteArrayList<>(); volatile boolean fail;
        Acc(ServerSocketChannel s, ThreadFactory tf) { super(s, tf); }
        @Override protected void onAccepted(SocketChannel ch) throws Exception {
            by.add(Thread.currentThread()); ch.close();
            if (fail) throw new IOException("onAccepted failed");
        }
    }

    final List<Acc> accs = new ArrayList<>();

    /**
     * Every acceptor is waited on, including those a test already closed.
     */
    @AfterEach void closeAll() throws Exception { for (Acc a : accs) a.waitClose(); }

    /**
     * Port 0 on loopback lets the system pick a free port.
     */
    static ServerSocketChannel listen() throws IOException { return ServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 0)); }

    @Test void acceptsInItsOwnThreadUntilClosed() throws Exception {
        Threads tf = new Threads("srv");
        ServerSocketChannel s = listen();
        Acc acc = new Acc(s, tf); accs.add(acc);
        acc.startAccepting();
        // Two client connects, each closed at once, should give two onAccepted calls.
        for (int i = 0; i < 2; i++) SocketChannel.open(s.getLocalAddress()).close();
        Threads.await(() -> acc.by.size() == 2, "two accepted");
        Thread t = tf.made.get(0);
        // Both connections are accepted on the one factory thread.
        assertEquals(List.of(t, t), acc.by);
        // The name is the class name under the factory's "srv" prefix.
        assertEquals("srv: ServerSocketAccepting", t.getName());
        acc.waitClose();
        assertFalse(t.isAlive());
        assertFalse(acc.isOpen()); assertFalse(s.isOpen());
        assertEquals(List.of(), tf.uncaught);
    }

    @Test void refusesNonBlockingAndSecondStartAndEndsOnAFailedOnAccepted() throws Exception {
        try (ServerSocketChannel nb = listen()) {
            nb.configureBlocking(false);
            // A non-blocking server channel is refused in the constructor.
            assertThrows(IllegalArgumentException.class, () -> new Acc(nb, new Threads("x")));
        }
        Threads tf = new Threads("");
        ServerSocketChannel s = listen();
        Acc acc = new Acc(s, tf); accs.add(acc); acc.fail = true;
        acc.startAccepting();
        assertThrows(IllegalStateException.class, acc::startAccepting);
        Thread t = tf.made.get(0);
        // Without a prefix, the name carries the subclass name and its identity hash.
        assertEquals("ServerSocketAccepting/" + Acc.class.getName() + "@" + System.identityHashCode(acc), t.getName());
        SocketChannel.open(s.getLocalAddress()).close();
        // The timed join bounds the wait for the thread to end after onAccepted fails.
        t.join(3000);
        assertFalse(t.isAlive()); assertFalse(s.isOpen());
        assertEquals(1, tf.uncaught.size());
        // The IOException arrives as the cause of the uncaught throwable.
        assertEquals("onAccepted failed", tf.uncaught.get(0).getCause().getMessage());
        // Starting stays refused after the thread has ended.
        assertThrows(IllegalStateException.class, acc::startAccepting);
    }
}
