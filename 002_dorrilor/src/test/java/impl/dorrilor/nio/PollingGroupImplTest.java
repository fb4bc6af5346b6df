/*
 * Tests PollingGroupImpl with fake channels whose poll result comes from a step function of the
 * poll count. ON records the polling thread and attachment, returns step's code, and routes a
 * throw to onThrowable, which turns the exception message into the code. The cases cover the
 * hash-to-thread mapping, removal at the head and in the middle, skipping the sleep on busy
 * rounds, thrown polls, start and close rules, and closing on interrupt or factory failure. Each
 * group is closed and each factory joined after every test.
 */
package impl.dorrilor.nio;

import static dorrilor.nio.OnPolling.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.channels.Channel;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntUnaryOperator;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import dorrilor.nio.OnPolling;

@Timeout(20)
class PollingGroupImplTest {

    /** A channel whose n-th poll gives step(n); a throw from step goes to onThrowable. */
    static final class Ch implements Channel {
        /**
         * polls counts the calls; by and att are written on a polling thread and read by the test,
         * hence volatile.
         */
        final AtomicInteger polls = new AtomicInteger(); final IntUnaryOperator step;
        final List<Throwable> thrown = new CopyOnWriteArrayList<>(); volatile Thread by; volatile Object att;
        Ch(IntUnaryOperator step) { this.step = step; }
        public boolean isOpen() { return true; }
        public void close() {}
    }

    /** onThrowable gives the number in the exception's message and rethrows an Error. */
    static final OnPolling<Ch> ON = new OnPolling<Ch>() {
        // The count is incremented before step, so the first poll passes 1.
        public int onPolling(Ch c, Attachable a) { c.by = Thread.currentThread(); c.att = a.attachment(); return c.step.applyAsInt(c.polls.incrementAndGet()); }
        public int onThrowable(Throwable e, Ch c, Attachable a) throws Throwable {
            // An Error is rethrown; otherwise the message is the code, and the tests expect "0" to
            // keep the channel and "-1" to remove it.
            c.thrown.add(e); if (e instanceof Error) throw e; return Integer.parseInt(e.getMessage());
        }
    };

    final List<PollingGroupImpl<Ch>> groups = new ArrayList<>();
    final List<Threads> tfs = new ArrayList<>();

    Threads tf(String name) { Threads t = new Threads(name); tfs.add(t); return t; }

    PollingGroupImpl<Ch> group(int threadN, ThreadFactory tf) throws Exception {
        PollingGroupImpl<Ch> g = PollingGroupImpl.<Ch>P(threadN, tf).provide(ON); groups.add(g); return g;
    }

    /**
     * Groups are closed before their factories' threads are joined, so that those threads can end.
     */
    @AfterEach void closeAll() throws Exception {
        for (PollingGroupImpl<Ch> g : groups) g.close();
        for (Threads t : tfs) t.joined();
    }

    @Test void pollsEachChannelOnItsHashThreadUntilRemoved() throws Exception {
        Threads tf = tf("");
        PollingGroupImpl<Ch> g = group(2, tf);
        Ch[] cs = new Ch[4];
        // Idle for polls 1 and 2, removed at poll 3, so each channel is polled exactly three
        // times.
        for (int i = 0; i < cs.length; i++) cs[i] = new Ch(n -> n < 3 ? IDLE : REMOVE);
        // The expected thread is (hash & Integer.MAX_VALUE) % 2, so -1 becomes 2147483647 and goes
        // to thread 1.
        int[] hs = { 0, 1, -1, g.defaultHash(cs[3]) };
        for (int i = 0; i < cs.length; i++) g.add(cs[i], hs[i], "a" + i);
        assertEquals(new HashSet<>(Arrays.asList(cs)), new HashSet<>(g.getChannels()));
        g.startPolling();
        Threads.await(() -> g.getChannels().isEmpty(), "all removed");
        // The short wait gives any extra poll time to happen before the counts are checked.
        Thread.sleep(30);
        for (int i = 0; i < cs.length; i++) {
            assertEquals(3, cs[i].polls.get(), "polls of " + i);
            assertSame(tf.made.get((hs[i] & Integer.MAX_VALUE) % 2), cs[i].by, "thread of " + i);
            assertEquals("a" + i, cs[i].att);
        }
    }

    @Test void removesHeadAndMiddleEntries() throws Exception {
        Threads tf = tf("p");
        PollingGroupImpl<Ch> g = group(1, tf);
        // a is never removed, b is removed on its first poll, and d on its third.
        Ch a = new Ch(n -> IDLE), b = new Ch(n -> REMOVE), d = new Ch(n -> n < 3 ? IDLE : REMOVE);
        // the head pushes d while it is polled, so its removal cannot be a plain CAS of the head
        Ch c = new Ch(n -> { g.add(d, 0, null); return REMOVE; });
        // The expected end state is a alone, with b and c polled once and d three times.
        g.add(a, 0, null); g.add(b, 0, null); g.add(c, 0, null);
        g.startPolling();
        Threads.await(() -> g.getChannels().equals(List.of(a)), "only a left");
        int an = a.polls.get();
        Threads.await(() -> a.polls.get() > an + 2, "a still polled");
        assertEquals(List.of(1, 1, 3), List.of(b.polls.get(), c.polls.get(), d.polls.get()));
    }

    @Test void busyRoundsSkipTheSleepAndIdleRoundsSleep() throws Exception {
        Threads tf = tf("p");
        PollingGroupImpl<Ch> g = group(1, tf);
        AtomicInteger busy = new AtomicInteger(1); // 1: the entry behind the head is busy, 2: the head, 0: none
        Ch head = new Ch(n -> busy.get() == 2 ? BUSY : IDLE), mid = new Ch(n -> busy.get() == 1 ? BUSY : IDLE);
        g.add(mid, 0, null); g.add(head, 0, null);
        g.startPolling();
        for (int b = 1; b <= 2; b++) {
            busy.set(b);
            int n0 = head.polls.get(); long t0 = System.nanoTime();
            // 200 rounds within 600 ms show that no sleep follows a busy round, whether the busy
            // entry is the head or behind it.
            Threads.await(() -> head.polls.get() >= n0 + 200, "200 busy rounds");
            assertTrue(System.nanoTime() - t0 < 600_000_000L, "busy rounds slept, busy " + b);
        }
        busy.set(0); Thread.sleep(30);
        // With every entry idle, 200 ms must hold more than 5 and at most 45 rounds, so idle
        // rounds sleep.
        int n0 = head.polls.get(); Thread.sleep(200); int n = head.polls.get() - n0;
        assertTrue(n > 5 && n <= 45, "idle rounds in 200 ms: " + n);
    }

    @Test void throwingPollsGoToOnThrowable() throws Exception {
        Threads tf = tf("p");
        PollingGroupImpl<Ch> g = group(1, tf);
        // twice keeps its place after "0" and is removed after "-1"; once throws an Error, which
        // onThrowable rethrows, and is still removed after one poll.
        Ch twice = new Ch(n -> { throw new IllegalStateException(n < 2 ? "0" : "-1"); });
        Ch once = new Ch(n -> { throw new AssertionError("x"); });
        g.add(twice, 0, null); g.add(once, 0, null);
        g.startPolling();
        Threads.await(() -> g.getChannels().isEmpty(), "both removed");
        Thread.sleep(30);
        assertEquals(2, twice.polls.get()); assertEquals(1, once.polls.get());
        assertEquals(List.of("0", "-1"), Arrays.asList(twice.thrown.get(0).getMessage(), twice.thrown.get(1).getMessage()));
        assertEquals("x", once.thrown.get(0).getMessage());
    }

    @Test void startsOnceNamesThreadsAndRefusesAfterClose() throws Exception {
        Threads named = tf("w");
        PollingGroupImpl<Ch> g = group(2, named);
        Ch c = new Ch(n -> IDLE);
        g.add(c, 0, null);
        // The second startPolling adds no threads, as the size check below shows.
        g.startPolling(); g.startPolling();
        // Each thread is named PollingGroupImpl with its index, under the factory's prefix.
        assertEquals(List.of("w: PollingGroupImpl-0", "w: PollingGroupImpl-1"), Arrays.asList(named.made.get(0).getName(), named.made.get(1).getName()));
        assertEquals(2, named.made.size());
        Threads.await(() -> c.polls.get() > 0, "polled");
        g.close();
        assertFalse(g.isOpen());
        // After close, both add and startPolling throw IllegalStateException.
        assertThrows(IllegalStateException.class, () -> g.add(c, 0, null));
        assertThrows(IllegalStateException.class, g::startPolling);
        named.joined();

        // an interrupted polling thread closes the whole group
        Threads unnamed = tf("");
        PollingGroupImpl<Ch> g2 = group(1, unnamed);
        g2.startPolling();
        // Here the expected name has no factory prefix and includes the group's identity hash.
        assertEquals("PollingGroupImpl@" + System.identityHashCode(g2) + "-0", unnamed.made.get(0).getName());
        unnamed.made.get(0).interrupt();
        Threads.await(() -> !g2.isOpen(), "closed by interrupt");
        unnamed.joined();

        // a factory failing on the second thread closes the group
        Threads few = tf("f");
        // The factory throws on its second thread, so startPolling throws and the group ends
        // closed.
        PollingGroupImpl<Ch> g3 = group(2, r -> { if (few.made.size() > 0) throw new IllegalStateException("no"); return few.newThread(r); });
        assertThrows(RuntimeException.class, g3::startPolling);
        assertFalse(g3.isOpen());
        few.joined();
    }
}
