// Stand-in for the engine's com.ixledex.model.writer.WriterSettings: where an asset is written, with
// its encryption key and compression flag.
package com.ixledex.model.writer;

import com.ixledex.io.Stream;

public class WriterSettings implements Cloneable
{
    public Stream stream;
    /** The encryption key, or null to write plain. */
    public byte[] key;
    /** Held, not applied by the stand-in writers. */
    public boolean lzmaCompression;

    @Override
    public WriterSettings clone()
    {
        try
        {
            return (WriterSettings) super.clone();
        } catch (CloneNotSupportedException ex)
        {
            throw new AssertionError(ex);
        }
    }
}
