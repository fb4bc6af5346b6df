/*
 * Tests SocketConnectingImpl connecting non-blocking channels through a one-thread
 * PollingGroupImpl whose callbacks are SocketConnectingImpl's wrapper around Rec. A connect that
 * succeeds calls onConnected with the deadline, after which the channel is polled through Rec's
 * own callbacks until onThrowable removes it. A failure calls onConnectFailed, with a
 * ConnectException for a refused port and no throwable on timeout. connect refuses a blocking
 * channel and a ConnectTime attachment.
 */
package impl.dorrilor.nio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.Closeable;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import dorrilor.nio.OnPolling;
import dorrilor.nio.OnSocket;

@Timeout(20)
class SocketConnectingImplTest {

    /** Logs each call with the attachment it saw; its onPolling throws, and onThrowable removes. */
    static final class Rec implements OnSocket {
        /**
         * events logs calls with their attachment; failed maps a channel to its failure cause
         * (empty when none), at to the failure's nanoTime, and untils to the until passed in.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        final Map<SocketChannel, Optional<Throwable>> failed = new ConcurrentHashMap<>();
        final Map<SocketChannel, Long> at = new ConcurrentHashMap<>(), untils = new ConcurrentHashMap<>();
        /**
         * IDLE keeps the channel, so the next poll reaches onPolling, which throws and gets it
         * removed.
         */
        public int onConnected(SocketChannel ch, long until, Attachable a) { events.add("connected " + a.attachment()); untils.put(ch, until); return OnPolling.IDLE; }
        public void onConnectFailed(Throwable e, SocketChannel ch, long until, Attachable a) {
            events.add("failed " + a.attachment()); failed.put(ch, Optional.ofNullable(e)); at.put(ch, System.nanoTime()); untils.put(ch, until);
        }
        public int onPolling(SocketChannel ch, Attachable a) throws Exception { events.add("polling " + a.attachment()); throw new IOException("done"); }
        public int onThrowable(Throwable e, SocketChannel ch, Attachable a) { events.add("thrown " + e.getMessage()); return OnPolling.REMOVE; }
    }

    final Threads tf = new Threads("c");
    final Rec rec = new Rec();
    final List<Closeable> open = new ArrayList<>();

    PollingGroupImpl<SocketChannel> group() throws Exception {
        // The group's callbacks are the connecting wrapper around rec, and it starts polling at
        // once so that connects proceed.
        PollingGroupImpl<SocketChannel> g = PollingGroupImpl.<SocketChannel>P(1, tf).provide(SocketConnectingImpl.P.provide().provide(rec));
        open.add(g); g.startPolling(); return g;
    }

    ServerSocketChannel listen(int backlog) throws IOException {
        ServerSocketChannel s = ServerSocketChannel.open(); open.add(s);
        return s.bind(new InetSocketAddress("127.0.0.1", 0), backlog);
    }

    SocketChannel nonBlocking() throws IOException {
        SocketChannel c = SocketChannel.open(); open.add(c); c.configureBlocking(false); return c;
    }

    /**
     * Closes groups, servers and clients before joining the polling thread.
     */
    @AfterEach void closeAll() throws Exception {
        for (Closeable c : open) c.close();
        tf.joined();
    }

    @Test void connectsThroughThePollingGroup() throws Exception {
        PollingGroupImpl<SocketChannel> g = group();
        ServerSocketChannel srv = listen(0);
        SocketChannel sc = nonBlocking();
        long start = System.currentTimeMillis();
        // The timeout is 2000 ms, and the test expects until within 50 ms of start + 2000, a
        // wall-clock deadline in milliseconds.
        SocketConnectingImpl.P.provide().connect(g, sc, 7, srv.getLocalAddress(), 2000, "att");
        Threads.await(() -> g.getChannels().isEmpty(), "connected and removed");
        // onConnected runs first, then ordinary onPolling, whose IOException goes to onThrowable,
        // which removes the channel.
        assertEquals(List.of("connected att", "polling att", "thrown done"), rec.events);
        assertTrue(sc.isConnected());
        assertEquals(start + 2000, rec.untils.get(sc), 50, "until is the deadline");
    }

    @Test void reportsRefusedAndTimedOutConnects() throws Exception {
        PollingGroupImpl<SocketChannel> g = group();
        ServerSocketChannel gone = listen(0);
        SocketAddress closed = gone.getLocalAddress();
        // Closing the listener leaves an address that refuses connections.
        gone.close();
        // a backlog of 1 that is full leaves a further connect pending
        ServerSocketChannel full = listen(1);
        // Four connects fill the backlog of 1, and the sleep lets them settle, so late stays
        // pending.
        for (int i = 0; i < 4; i++) nonBlocking().connect(full.getLocalAddress());
        Thread.sleep(50);
        SocketChannel refused = nonBlocking(), late = nonBlocking();
        long t0 = System.nanoTime(), start = System.currentTimeMillis();
        // late gets 100 ms; refused gets 2000 ms but should fail at once.
        SocketConnectingImpl.P.provide().connect(g, late, 0, full.getLocalAddress(), 100, "t");
        SocketConnectingImpl.P.provide().connect(g, refused, 0, closed, 2000, "r");
        Threads.await(() -> rec.events.size() == 2 && g.getChannels().isEmpty(), "both failed");
        assertEquals(Set.of("failed r", "failed t"), new HashSet<>(rec.events));
        assertTrue(rec.failed.get(refused).get() instanceof ConnectException);
        // A timeout reports no throwable, so the Optional is empty.
        assertFalse(rec.failed.get(late).isPresent());
        // The failure of late must come no sooner than 100 ms after the start.
        assertTrue(rec.at.get(late) - t0 >= 100_000_000L, "timed out early");
        assertFalse(late.isConnected());
        assertEquals(start + 100, rec.untils.get(late), 50, "until is the deadline");
        assertEquals(start + 2000, rec.untils.get(refused), 50, "until is the deadline");
    }

    @Test void refusesBlockingChannelAndConnectTimeAttachment() throws Exception {
        PollingGroupImpl<SocketChannel> g = group();
        SocketAddress to = listen(0).getLocalAddress();
        SocketChannel blocking = SocketChannel.open(), nb = nonBlocking();
        open.add(blocking);
        SocketConnectingImpl sci = SocketConnectingImpl.P.provide();
        assertThrows(IllegalArgumentException.class, () -> sci.connect(g, blocking, 0, to, 1000, null));
        // A ConnectTime attachment is refused, just like a blocking channel.
        assertThrows(IllegalArgumentException.class, () -> sci.connect(g, nb, 0, to, 1000, new SocketConnectingImpl.ConnectTime()));
        // Neither refused call starts a connect or adds a channel to the group.
        assertFalse(blocking.isConnected() || nb.isConnectionPending());
        assertTrue(g.getChannels().isEmpty());
    }
}
