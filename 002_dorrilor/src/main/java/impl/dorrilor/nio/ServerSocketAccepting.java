/*
 * Runs a blocking server socket's accept loop on one thread from the given factory, handing each
 * accepted channel to onAccepted. close interrupts that thread and closes the server socket, which
 * ends the loop; waitClose also waits for the thread to finish. startAccepting may run once, and
 * only while open.
 */
package impl.dorrilor.nio;

import java.nio.channels.ClosedChannelException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ThreadFactory;

public abstract class ServerSocketAccepting {

    protected ServerSocketChannel accept;
    protected ThreadFactory threadFactory;
    protected volatile Thread accepting;

    /**
     * Blocking mode is required because the accept loop waits inside accept for each connection.
     */
    protected ServerSocketAccepting(final ServerSocketChannel s, final ThreadFactory tf) {
        if (s == null || tf == null) throw new NullPointerException();
        if (!s.isBlocking()) throw new IllegalArgumentException("must be blocking mode");
        accept = s; threadFactory = tf;
    }

    public boolean isOpen() { return accept != null; }

    public synchronized void startAccepting() {
        if (accept == null) throw new IllegalStateException("already closed");
        if (accepting != null) throw new IllegalStateException("accepting already started");

        accepting = threadFactory.newThread(new Runnable () { @Override public void run() {
            // on is true only between a returned accept and the end of onAccepted, telling a
            // close-caused failure of accept apart from failures in the handler.
            boolean on = false;
            final ServerSocketChannel acc = accept;
            if (acc != null) { try { for (; ; on = false) {
                SocketChannel ch = acc.accept(); on = true; onAccepted(ch);

            } /* loop exits only by an exception */
            } catch (Exception e) { close();
                // A ClosedChannelException from accept itself is the normal result of close and
                // ends quietly; any other exception, or one from onAccepted, closes the server and
                // is rethrown.
                if (!(!on && e instanceof ClosedChannelException)) { throw e.toRuntimeException(); }
            } catch (Error e) { close();
                throw e; }
            }
        } } );

        final String n = accepting.getName();
        if (n.length() > 0) accepting.setName(n + ": " + ServerSocketAccepting.class.getSelfName());
        else accepting.setName(ServerSocketAccepting.class.getSelfName() + '/' + getClass().getName() +'@'+ System.identityHashCode(this));
        accepting.start();
    }

    protected abstract void onAccepted(SocketChannel ch) throws Exception;

    /**
     * Returns at once when already closed, so repeated calls do nothing more.
     */
    public synchronized void close() {
        if (accept == null) return;
        if (accepting != null) accepting.interrupt();
        try { accept.close(); } catch (Throwable t) {}
        accept = null;
    }

    public void waitClose() throws Exception {
        synchronized (this) { close(); }
        // Waits for the accepting thread to finish; exceptions while waiting are ignored.
        try { if (accepting != null) accepting.join(); } catch (Exception e) {}
    }
}
