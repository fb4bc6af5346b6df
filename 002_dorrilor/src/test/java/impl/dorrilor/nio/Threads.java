/*
 * Gives code under test named daemon threads, recording each thread and every throwable that
 * escapes one, so a test can join them all and inspect failures afterwards; await polls a
 * condition every 2 ms until it holds or 3 s pass.
 */
package impl.dorrilor.nio;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadFactory;
import java.util.function.BooleanSupplier;

/** A ThreadFactory that keeps its threads and their uncaught throwables, so tests can wait for both. */
final class Threads implements ThreadFactory {
    /**
     * Concurrent lists, since threads are added and throwables recorded from other threads while
     * the test may be iterating.
     */
    final List<Thread> made = new CopyOnWriteArrayList<>();
    final List<Throwable> uncaught = new CopyOnWriteArrayList<>();
    private final String name;

    Threads(String name) { this.name = name; }

    @Override public Thread newThread(Runnable r) {
        // Daemon threads do not keep the JVM running, so a thread left hanging cannot stop the
        // test run from exiting.
        Thread t = new Thread(r, name); t.setDaemon(true);
        t.setUncaughtExceptionHandler((th, e) -> uncaught.add(e));
        made.add(t); return t;
    }

    /** Every thread made ends within 3 s. */
    void joined() throws InterruptedException {
        // A thread still alive after its 3000 ms join fails the test at once, so the loop stops at
        // the first stuck thread.
        for (Thread t : made) { t.join(3000); assertFalse(t.isAlive(), t.getName() + " still running"); }
    }

    static void await(BooleanSupplier c, String what) throws InterruptedException {
        // The condition is checked before the deadline, so one that already holds returns without
        // sleeping; the deadline is 3,000,000,000 ns after the first call.
        for (long end = System.nanoTime() + 3_000_000_000L; !c.getAsBoolean(); Thread.sleep(2))
            if (System.nanoTime() > end) fail("timed out waiting: " + what);
    }
}
