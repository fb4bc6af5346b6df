/*
 * Spreads channels over threadN singly linked entry lists, each polled by its own thread once
 * startPolling runs. add pushes an Entry onto the head of the list picked by the hash with a
 * compare-and-set, so it may run alongside polling. Each polling thread calls OnPolling on every
 * entry of its list, unlinks entries answered with REMOVE, and yields between passes while some
 * entry answered BUSY, else sleeps 5 ms. close clears onPolling, which ends every polling loop,
 * and a polling thread that stops closes the whole group.
 */
package impl.dorrilor.nio;

import java.io.IOException;
import java.nio.channels.Channel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicReference;

import dorrilor.nio.OnPolling;
import dorrilor.nio.PollingGroup;

/**
 * @see #startPolling()
 */
public final class PollingGroupImpl<C extends Channel> implements PollingGroup<C> {

    /**
     * Provider binding the thread count and factory; the casts only bridge raw and generic types.
     */
    public static
    <C extends Channel> Provider<PollingGroupImpl<C>, OnPolling<? super C>> P(final int threadN, final ThreadFactory tf) {
        return (Provider<PollingGroupImpl<C>, OnPolling<? super C>>) (Provider) new Provider<PollingGroupImpl, OnPolling> () { @Override
            public PollingGroupImpl provide(OnPolling on) throws Exception { return new PollingGroupImpl (on, threadN, tf); } };
    }

    private volatile OnPolling onPolling;
    /**
     * One list head per polling thread; the array length is the thread count.
     */
    private volatile AtomicReference<Entry>[] entryss;
    /**
     * Cleared after the threads start, so later startPolling calls start nothing.
     */
    private volatile ThreadFactory threadFactory;

    PollingGroupImpl(final OnPolling<C> on, int threadN, final ThreadFactory tf) throws Exception {
        if (on == null || tf == null) throw new NullPointerException();
        if (threadN <= 0) throw new IllegalArgumentException();

        entryss = new AtomicReference[threadN]; for (int i=0; i<entryss.length; ++i) entryss[i] = new AtomicReference();
        onPolling = on;
        threadFactory = tf;
    }

    @Override public boolean isOpen() { return onPolling != null; }

    private void checkOpen() { if (onPolling == null) throw new IllegalStateException("already closed"); }

    /**
     * Adds the identity hash shifted right by 9 to itself, folding higher bits into the low bits
     * that pick the list; 1024 gives 1026.
     */
    @Override public int defaultHash(C ch) { int hc = System.identityHashCode(ch); return hc + (hc>>9); }

    @Override public void add(C ch, int hash, Object attach) {
        // Masking the sign bit keeps the list index non-negative: hash -1 becomes 0x7fffffff,
        // which modulo 4 lists is 3.
        checkOpen(); final AtomicReference<Entry> es = entryss[(hash & 0x7fff_ffff) % entryss.length];

        final Entry e = new Entry(); e.channel = ch; e.attach(attach);
        // Retried whenever another add or a head removal changed the head between get and
        // compareAndSet.
        Entry h; do { h = es.get(); e.next = h; } while (!es.compareAndSet(h, e));
    }

    /**
     * Walks every list without locking; entries added or removed meanwhile may or may not show.
     */
    @Override public Collection<C> getChannels() {
        final ArrayList chs = new ArrayList(entryss.length << 1);
        for (AtomicReference<Entry> es : entryss) {
            for (Entry e = es.get(); e != null; e = e.next) { chs.add(e.channel); }
        }
        return chs;
    }

    @Override public synchronized void startPolling() {
        checkOpen();

        // If making or starting any thread fails, the group is closed so started threads stop, and
        // the failure is rethrown.
        if (threadFactory != null) try {
            final String preName = getClass().getSelfName() +'@'+ System.identityHashCode(this) +'-';
            final String midName = ": " + getClass().getSelfName() +'-';
            for (int i=0; i<entryss.length; ++i) { int ii = i;
                final Thread t = threadFactory.newThread(new Runnable() { @Override public void run() { doPolling(entryss[ii]); } });
                // A name from the factory is kept and suffixed with the class name and list index;
                // an empty one is replaced by class name, identity hash and index.
                final String name = t.getName(); t.setName(name.length() > 0 ? name + midName + i: preName + i);
                t.start();
            } threadFactory = null;
        } catch (Throwable t) { try { close(); } catch (Exception ex) {} throw t.toRuntimeException(); }
    }

    // polling result: -1 removes the entry, 1 marks the group busy
    void doPolling(final AtomicReference<Entry> entrys) {
        final OnPolling on = onPolling; Entry e, n, h; int r, timeN=0; boolean busy = false;
        // The loop rechecks the field each pass, so close stops it even though the callback was
        // captured once.
        POLLING: for (; onPolling != null; timeN-=1) {
            // After each 5 ms sleep timeN is 20 and drops by one per pass, so while busy up to 19
            // passes run with only a yield before the next sleep.
            if (busy && timeN > 0) Thread.yield();
            else { try { Thread.sleep(5); timeN = 20; } catch (InterruptedException ex) { break; } }

         busy = false; if ((h = entrys.get()) == null) continue;

            // The head's result is held in r and acted on after the rest of the list, because add
            // may replace the head at any time; entries behind the head are unlinked directly, as
            // add never touches them.
            r = onPolling(on, h); e = h;
            while ((n = e.next) != null) { if (Thread.interrupted()) break POLLING;
                switch (onPolling(on, n)) { case OnPolling.REMOVE: { e.next = n.next; break; }
                                            case OnPolling.BUSY: { busy = true; e = n; break; }
                                            default:     { e = n; break; }
                                          }        }
            switch (r) { case OnPolling.BUSY: { busy = true; break; }
                         // A failed compare-and-set means new entries were pushed in front of h,
                         // so the list is walked from the new head to h's predecessor.
                         case OnPolling.REMOVE: { if (!entrys.compareAndSet(h, h.next)) {
                                            for (e = entrys.get(); e.next != h; e = e.next) { } e.next = h.next; }
                                        break; }
                       }        }

        // Any exit, including an interrupt, closes the whole group.
        try { close(); } catch (Exception ex) {} }

    /**
     * Exceptions from onPolling go to onThrowable; if that throws too, the entry is removed.
     */
    private int onPolling(OnPolling on, Entry en) {
        try { return on.onPolling(en.channel, en);
        } catch (Throwable t) { try { return on.onThrowable(t, en.channel, en); } catch (Throwable tt){ return OnPolling.REMOVE;} } }

    @Override public void close() throws IOException { onPolling = null; }

    static class Entry implements Attachable {
        protected Channel channel; protected Entry next; private Object attachment;

        @Override public <T> T attachment() { return (T)attachment; }
        /**
         * Returns the previous attachment.
         */
        @Override public <T> T attach(final Object attach) { final Object a = attachment; attachment = attach; return (T)a; }
    }
}
