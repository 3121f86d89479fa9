// Stand-in for the engine's com.ixledex.util.ReaderSettings: what to read (a stream), with its id
// and decryption key.
package com.ixledex.util;

import com.ixledex.io.Stream;

public class ReaderSettings
{
    public Stream stream;
    public String id;
    public byte[] key;

    public ReaderSettings()
    {
    }

    public ReaderSettings(Stream stream)
    {
        this.stream = stream;
    }
}
