/*
 * Holds the state of one asynchronous asset build for subclasses to fill in: the task running it,
 * whether it finished or failed, and its streams sorted by state plus a lookup by name.
 */
package app;

import com.ixledex.io.Stream;
import com.ixledex.threading.Task;

import java.util.HashMap;
import java.util.HashSet;

abstract class AssetBuildInfo {
	/**
	 * These three fields are volatile, so a value written by one thread is seen by other threads
	 * reading it through the getters without locking.
	 */
	volatile Task<Boolean> task = null;
	volatile boolean done = false;
	volatile Throwable error = null;
	final HashSet<Stream> openStreams = new HashSet<Stream>();
	final HashSet<Stream> readyStreams = new HashSet<Stream>();
	final HashSet<Stream> closedStreams = new HashSet<Stream>();
	final HashMap<String, Stream[]> streamsByName = new HashMap<String, Stream[]>();

	private boolean isDone() {
		return done;
	}

	public final Task<?> getTask() {
		return task;
	}

	public final boolean hasError() {
		if (error != null)
			return true;
		else
			return false;
	}

	public final Throwable getError() {
		return error;
	}
}
