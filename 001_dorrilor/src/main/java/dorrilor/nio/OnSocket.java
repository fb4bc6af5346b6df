/*
 * Polling callbacks for socket channels, adding handlers for a connect that succeeds or fails,
 * each given the until value.
 */
package dorrilor.nio;

import java.nio.channels.SocketChannel;

public interface OnSocket extends OnPolling<SocketChannel>  {
	
	int onConnected(SocketChannel channel, long until, Attachable obj) throws Exception;
	
	void onConnectFailed(Throwable e, SocketChannel channel, long until, Attachable obj) throws Exception;
}
