/*
 * Starts non-blocking socket connects and completes them from a polling loop. connect begins the
 * connect and registers the channel with the group, wrapping the caller's attachment in a
 * ConnectTime that records the start time and timeout. The OnPolling made by provide spots that
 * wrapper on each poll and finishes the connect or fails it when time runs out. It then restores
 * the caller's attachment before calling the OnSocket callbacks. Polls whose attachment is not a
 * ConnectTime go straight to the callbacks.
 */
package impl.dorrilor.nio;

import java.net.SocketAddress;
import java.nio.channels.SocketChannel;

import dorrilor.core.Provider0;
import dorrilor.nio.OnPolling;
import dorrilor.nio.OnSocket;
import dorrilor.nio.PollingGroup;
import dorrilor.nio.SocketConnecting;

public final class SocketConnectingImpl implements SocketConnecting {

	/**
	 * Every call hands back the one shared instance; provide reads INSTANCE only when called, so
	 * declaring it after P is fine.
	 */
	public static final Provider0<SocketConnectingImpl> P = new Provider0<SocketConnectingImpl>() {
		public final SocketConnectingImpl provide() throws Exception {
			return INSTANCE;
		}
	};

	private static final SocketConnectingImpl INSTANCE = new SocketConnectingImpl();

	private SocketConnectingImpl() { }

	public void connect(final PollingGroup<SocketChannel> group, final SocketChannel ch, final int hash, final SocketAddress addr, final long timeOutMillisSecN, final Object attach) throws Exception {
		if (ch.isBlocking()) {
			throw new IllegalArgumentException("must be non-blocking mode");
		}
		// A caller attachment of this type would be taken for a pending connect on every later
		// poll, so it is refused.
		if (attach instanceof ConnectTime) {
			throw new IllegalArgumentException("attachment must not be a connecting time object");
		}
		// Even when the connect completes at once, the channel is still registered, and the first
		// poll reports it through onConnected.
		ch.connect(addr);
		final ConnectTime c = new ConnectTime();
		c.startDatime = System.currentTimeMillis();
		c.timeOutMilliSecN = timeOutMillisSecN;
		c.attachment = attach;
		group.add(ch, hash, c);
	}

	public OnPolling<SocketChannel> provide(final OnSocket on) throws Exception {
		return new OnPolling<SocketChannel>() {

			public final int onPolling(final SocketChannel ch, final Attachable attach) throws Exception {
				final Object att = attach.attachment();
				if (!(att instanceof ConnectTime)) {
					return on.onPolling(ch, attach);
				}
				final ConnectTime c = (ConnectTime)att;
				// Example: started at 1000 with a timeout of 500 and polled at 1600, time is 600
				// and until is 1500, so a connect still pending is reported failed with a null
				// cause.
				final long time = System.currentTimeMillis() - c.startDatime;
				final long until = c.startDatime + c.timeOutMilliSecN;
				try {
					ch.finishConnect();
				} catch (final Throwable t) {
					attach.attach(c.attachment);
					on.onConnectFailed(t, ch, until, attach);
					return REMOVE;
				}
				if (ch.isConnected()) {
					attach.attach(c.attachment);
					return on.onConnected(ch, until, attach);
				}
				if (time > c.timeOutMilliSecN) {
					attach.attach(c.attachment);
					on.onConnectFailed(null, ch, until, attach);
					return REMOVE;
				}
				return IDLE;
			}

			public int onThrowable(final Throwable t, final SocketChannel ch, final Attachable attach) throws Throwable {
				return on.onThrowable(t, ch, attach);
			}

		};
	}

	static final class ConnectTime {
		long startDatime;
		long timeOutMilliSecN;
		Object attachment;
	}

}
