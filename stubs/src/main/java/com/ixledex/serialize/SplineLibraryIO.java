// Stand-in for the engine's com.ixledex.serialize.SplineLibraryIO: a named library of splines (*.spline.xml / *.spline.json), each
// entry written by SplineRW inside an <entry name>; the format (JSON or XML) follows the name given to
// write.
package com.ixledex.serialize;

import com.ixledex.spline.Spline;
import com.ixledex.io.Stream;
import com.ixledex.io.format.ITagParser;
import com.ixledex.io.format.ITagWriter;

import java.io.IOException;

public class SplineLibraryIO extends LibraryFile<SplineLibraryIO.Tag, SplineLibraryIO.Attribute>
        implements ITagParser<SplineLibraryIO.Tag, SplineLibraryIO.Attribute>
{
    public enum Tag
    {
        splineLibrary, entry
    }

    public enum Attribute
    {
        name
    }

    public SplineLibraryIO(String name)
    {
        super(name, Tag.values(), Tag.splineLibrary, Tag.entry, Attribute.name);
    }

    /** The value of the entry of that name, or null. */
    public Object find(String name)
    {
        return findValue(name);
    }

    /** Reads a library file, JSON when the path ends with "json", else XML. */
    public static SplineLibraryIO read(Stream stream) throws IOException
    {
        return read(stream, new SplineLibraryIO(null));
    }

    @Override
    void writeValue(ITagWriter writer, Object value) throws IOException
    {
        SplineRW.writeSpline(writer, (Spline) value);
    }

    @Override
    ITagParser<?, ?> newValueParser()
    {
        return new SplineRW();
    }

    @Override
    Object parsedValue(ITagParser<?, ?> parser)
    {
        return ((SplineRW) parser).get();
    }
}
