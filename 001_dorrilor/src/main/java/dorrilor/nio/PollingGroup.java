/*
 * A channel group with a separate startPolling step; its Provider builds a group from an OnPolling
 * handler.
 */
package dorrilor.nio;

import java.nio.channels.Channel;

import dorrilor.core.Provider1;

public interface PollingGroup<C extends Channel> extends ChannelGroup<C> {
	
	void startPolling();
	
	public interface Provider<G extends PollingGroup, O extends OnPolling> extends Provider1<G, O> {
		G provide(O op) throws Exception;
	}
}
