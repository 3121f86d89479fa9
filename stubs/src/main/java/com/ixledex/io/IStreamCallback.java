// Stand-in for the engine's com.ixledex.io.IStreamCallback: told when an asset stream is looked up,
// opened or closed; open may give another stream to use instead.
package com.ixledex.io;

public interface IStreamCallback
{
    enum StreamOpenState
    {
        Opening, Opened, NotFound, OpenFailed
    }

    enum StreamCloseState
    {
        Closed, Failed
    }

    /** The stream to use for stream in this state (stream itself to keep it). */
    Stream open(StreamOpenState state, Stream stream);

    default void close(StreamCloseState state, Stream stream)
    {
    }
}
