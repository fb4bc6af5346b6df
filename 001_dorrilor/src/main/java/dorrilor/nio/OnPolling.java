package dorrilor.nio;

import java.nio.channels.Channel;

public interface OnPolling<C extends Channel> {
	
	/**
	 * IDLE and BUSY are non-negative; only REMOVE is negative.
	 */
	int IDLE = 0;
	int BUSY = 1;
	int REMOVE = -1;
	
	/** To process async R/W, Idle and etc
	 * @return IDLE, BUSY, REMOVE, ...
	 */
	int onPolling(C channel, Attachable obj) throws Exception;
	
	/** To process throwing exceptions.
	 * @return delay
	 */
	int onThrowable(Throwable e, C channel, Attachable obj) throws Throwable;
}
