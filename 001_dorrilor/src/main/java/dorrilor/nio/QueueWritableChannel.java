/*
 * A writable channel whose writeQueue writes into a destination channel and returns an int.
 */
package dorrilor.nio;

import java.io.IOException;
import java.nio.channels.WritableByteChannel;

public interface QueueWritableChannel extends WritableByteChannel {
	
	int writeQueue(WritableByteChannel dst) throws IOException;
}
