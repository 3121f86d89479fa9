// Stand-in for the engine's com.ixledex.serialize.AnimGraphLibraryIO: a named library of animation graphs (*.anim.xml / *.anim.json), each
// entry written by AnimGraphRW inside an <entry name>; the format (JSON or XML) follows the name given to
// write.
package com.ixledex.serialize;

import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.io.Stream;
import com.ixledex.io.format.ITagParser;
import com.ixledex.io.format.ITagWriter;

import java.io.IOException;

public class AnimGraphLibraryIO extends LibraryFile<AnimGraphLibraryIO.Tag, AnimGraphLibraryIO.Attribute>
        implements ITagParser<AnimGraphLibraryIO.Tag, AnimGraphLibraryIO.Attribute>
{
    public enum Tag
    {
        animGraphLibrary, entry
    }

    public enum Attribute
    {
        name
    }

    public AnimGraphLibraryIO(String name)
    {
        super(name, Tag.values(), Tag.animGraphLibrary, Tag.entry, Attribute.name);
    }

    /** The value of the entry of that name, or null. */
    public Object find(String name)
    {
        return findValue(name);
    }

    /** Reads a library file, JSON when the path ends with "json", else XML. */
    public static AnimGraphLibraryIO read(Stream stream) throws IOException
    {
        return read(stream, new AnimGraphLibraryIO(null));
    }

    @Override
    void writeValue(ITagWriter writer, Object value) throws IOException
    {
        AnimGraphRW.writeAnimGraph(writer, (AnimGraph) value, false);
    }

    @Override
    ITagParser<?, ?> newValueParser()
    {
        return new AnimGraphRW();
    }

    @Override
    Object parsedValue(ITagParser<?, ?> parser)
    {
        return ((AnimGraphRW) parser).get();
    }
}
