// Stand-in for the engine's com.ixledex.serialize.MaterialGraphLibraryIO: a named library of material graphs (*.material.xml / *.material.json), each
// entry written by MaterialGraphRW inside an <entry name>; the format (JSON or XML) follows the name given to
// write.
package com.ixledex.serialize;

import com.ixledex.material.graph.MaterialGraph;
import com.ixledex.io.Stream;
import com.ixledex.io.format.ITagParser;
import com.ixledex.io.format.ITagWriter;

import java.io.IOException;

public class MaterialGraphLibraryIO extends LibraryFile<MaterialGraphLibraryIO.Tag, MaterialGraphLibraryIO.Attribute>
        implements ITagParser<MaterialGraphLibraryIO.Tag, MaterialGraphLibraryIO.Attribute>
{
    public enum Tag
    {
        materialGraphLibrary, entry
    }

    public enum Attribute
    {
        name
    }

    public MaterialGraphLibraryIO(String name)
    {
        super(name, Tag.values(), Tag.materialGraphLibrary, Tag.entry, Attribute.name);
    }

    /** The value of the entry of that name, or null. */
    public Object find(String name)
    {
        return findValue(name);
    }

    /** Reads a library file, JSON when the path ends with "json", else XML. */
    public static MaterialGraphLibraryIO read(Stream stream) throws IOException
    {
        return read(stream, new MaterialGraphLibraryIO(null));
    }

    @Override
    void writeValue(ITagWriter writer, Object value) throws IOException
    {
        MaterialGraphRW.writeMaterialGraph(writer, (MaterialGraph) value, false);
    }

    @Override
    ITagParser<?, ?> newValueParser()
    {
        return new MaterialGraphRW();
    }

    @Override
    Object parsedValue(ITagParser<?, ?> parser)
    {
        return ((MaterialGraphRW) parser).get();
    }
}
