/*
 * A closeable set of channels; each is added with a hash and an attachment, and defaultHash gives
 * a hash for any channel.
 */
package dorrilor.nio;

import java.io.Closeable;
import java.io.IOException;
import java.nio.channels.Channel;
import java.util.Collection;

public interface ChannelGroup<C extends Channel> extends Closeable {
	
	boolean isOpen();
	
	int defaultHash(C channel);
	
	void add(C channel, int hash, Object attachment);
	
	Collection<C> getChannels();
	
	void close() throws IOException;
}
