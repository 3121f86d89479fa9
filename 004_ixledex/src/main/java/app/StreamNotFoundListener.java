package app;

import com.ixledex.io.Stream;

public interface StreamNotFoundListener
{
	/** Resolve a stream that was not found. */
	Stream onStreamNotFound(String originalPath, String modelName);
}
