// Stand-in for the engine's com.ixledex.io.log.LogOutputStream: collects log text and calls onLog
// after each line or flush.
package com.ixledex.io.log;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public abstract class LogOutputStream extends OutputStream
{
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    /** Called when text is ready; read it with getAndClearLog. */
    public abstract void onLog();

    @Override
    public void write(int b)
    {
        boolean line;
        synchronized (buffer)
        {
            buffer.write(b);
            line = b == '\n';
        }
        if (line) onLog();
    }

    @Override
    public void write(byte[] b, int off, int len)
    {
        boolean line = false;
        synchronized (buffer)
        {
            buffer.write(b, off, len);
            for (int i = off; i < off + len; i++) line |= b[i] == '\n';
        }
        if (line) onLog();
    }

    @Override
    public void flush()
    {
        boolean pending;
        synchronized (buffer)
        {
            pending = buffer.size() > 0;
        }
        if (pending) onLog();
    }

    /** The text collected since the last call. */
    public String getAndClearLog()
    {
        synchronized (buffer)
        {
            String text = buffer.toString(StandardCharsets.UTF_8);
            buffer.reset();
            return text;
        }
    }
}
