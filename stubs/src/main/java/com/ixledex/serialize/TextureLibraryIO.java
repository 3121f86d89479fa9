// Stand-in for the engine's com.ixledex.serialize.TextureLibraryIO: a named library of texture
// parameters by texture name (<textureLibrary name> holding <entry name> tags, each with a
// TextureParamRW tag); JSON or XML by the name given.
package com.ixledex.serialize;

import com.ixledex.model.asset.TextureLibrary;
import com.ixledex.texture.TextureParam;
import com.ixledex.io.Stream;
import com.ixledex.io.format.ITagParser;
import com.ixledex.io.format.ITagWriter;

import java.io.IOException;

public class TextureLibraryIO extends LibraryFile<TextureLibraryIO.Tag, TextureLibraryIO.Attribute>
        implements ITagParser<TextureLibraryIO.Tag, TextureLibraryIO.Attribute>
{
    public enum Tag
    {
        textureLibrary, entry
    }

    public enum Attribute
    {
        name
    }

    public TextureLibraryIO(String name)
    {
        super(name, Tag.values(), Tag.textureLibrary, Tag.entry, Attribute.name);
    }

    /** A library of the texture parameters the texture library holds. */
    public TextureLibraryIO(String name, TextureLibrary library)
    {
        this(name);
        for (java.util.Map.Entry<String, TextureParam> e : library.getParams().entrySet())
            entries.add(new XmlEntry(e.getKey(), e.getValue()));
    }

    /**
     * Reads a library file, JSON when the path ends with "json", else XML. Its entries' values are
     * TextureParam; an entry whose value reads as null is kept.
     */
    public static TextureLibraryIO read(Stream stream) throws IOException
    {
        return read(stream, new TextureLibraryIO(null));
    }

    @Override
    void writeValue(ITagWriter writer, Object value) throws IOException
    {
        TextureParamRW.writeTextureParam(writer, (TextureParam) value, false, true);
    }

    @Override
    ITagParser<?, ?> newValueParser()
    {
        return new TextureParamRW();
    }

    @Override
    Object parsedValue(ITagParser<?, ?> parser)
    {
        return ((TextureParamRW) parser).get();
    }

    @Override
    boolean keepsNullValues()
    {
        return true;
    }
}
