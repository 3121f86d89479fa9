// Stand-in for the engine's com.ixledex.serialize.ModelLibraryIO: the format name the asset files
// are written in, taken from a stream.
package com.ixledex.serialize;

import com.ixledex.io.Stream;

public final class ModelLibraryIO
{
    private ModelLibraryIO()
    {
    }

    /**
     * The stream's file name without its first part when it has two extensions or more
     * ("default.modelviewer.xml" gives "modelviewer.xml", "walk.anim.json" gives "anim.json"),
     * else the whole name ("worldproject.xml"): writers pick XML or JSON from its end and some
     * compare it to their own fixed file names.
     */
    public static String streamToFormat(Stream stream)
    {
        String name = stream.getName();
        int first = name.indexOf('.');
        return first >= 0 && name.indexOf('.', first + 1) >= 0 ? name.substring(first + 1) : name;
    }
}
