package dorrilor.nio;

import java.net.SocketAddress;
import java.nio.channels.SocketChannel;

import dorrilor.core.Provider1;

/**
 * Also acts as a provider wrapping an OnSocket into a plain polling handler.
 */
public interface SocketConnecting extends Provider1<OnPolling<SocketChannel>, OnSocket> {
	
	/** The exception must be handled if cannot connect it.
	 */
	void connect(PollingGroup<SocketChannel> g, SocketChannel sc, int hash, SocketAddress endpoint, long timeout, Object att) throws Exception;
	
	OnPolling<SocketChannel> provide(OnSocket onSocket) throws Exception;
}
