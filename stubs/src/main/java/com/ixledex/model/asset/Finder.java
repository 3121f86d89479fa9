// Stand-in for the engine's com.ixledex.model.asset.Finder: looks a file name up in a list of folders.
package com.ixledex.model.asset;

import com.ixledex.io.IStreamCallback;
import com.ixledex.io.Stream;
import com.ixledex.util.Array;

import java.io.File;

public class Finder
{
    private final Array<String> folders = new Array<>();
    private IStreamCallback callback;

    /** Loads that run at once share the finder: a folder is kept once. */
    public synchronized void addFolder(String folder)
    {
        if (!folders.contains(folder)) folders.add(folder);
    }

    /** The first folder's file of that name, or null. */
    public synchronized Stream find(String name)
    {
        for (String folder : folders)
        {
            Stream stream = new Stream(folder, name);
            if (new File(stream.getPath()).isFile()) return stream;
        }
        return null;
    }

    public void setStreamCallback(IStreamCallback callback)
    {
        this.callback = callback;
    }

    public IStreamCallback getStreamCallback()
    {
        return callback;
    }
}
