// Stand-in for the engine's com.ixledex.io.format.ITagWriter: writes nested tags with attributes.
package com.ixledex.io.format;

import java.io.IOException;

public interface ITagWriter
{
    void writeTag(Enum<?> tag) throws IOException;

    void writeTagAttribute(Enum<?> attribute, String value) throws IOException;

    void endTag() throws IOException;

    /** Ends open tags, flushes and closes the output. */
    void close() throws IOException;
}
