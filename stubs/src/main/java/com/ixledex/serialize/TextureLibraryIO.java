// Stand-in for the engine's com.ixledex.serialize.TextureLibraryIO: a named library of texture
// parameters by texture name (<textureLibrary name> holding <entry name> tags, each with a
// TextureParamRW tag); JSON or XML by the name given.
package com.ixledex.serialize;

import com.ixledex.io.Stream;
import com.ixledex.io.format.ITagParser;
import com.ixledex.io.format.ITagWriter;
import com.ixledex.io.format.JsonTagParser;
import com.ixledex.io.format.JsonWriter;
import com.ixledex.io.format.XmlTagParser;
import com.ixledex.io.format.XmlWriter;
import com.ixledex.model.asset.TextureLibrary;
import com.ixledex.texture.TextureParam;
import com.ixledex.util.Array;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TextureLibraryIO implements ITagParser<TextureLibraryIO.Tag, TextureLibraryIO.Attribute>
{
    public enum Tag
    {
        textureLibrary, entry
    }

    public enum Attribute
    {
        name
    }

    private final Array<XmlEntry> entries = new Array<>();
    private String name;

    public TextureLibraryIO(String name)
    {
        this.name = name;
    }

    /** A library of the texture parameters the texture library holds. */
    public TextureLibraryIO(String name, TextureLibrary library)
    {
        this(name);
        for (java.util.Map.Entry<String, TextureParam> e : library.getParams().entrySet())
            entries.add(new XmlEntry(e.getKey(), e.getValue()));
    }

    public String getName()
    {
        return name;
    }

    public void add(XmlEntry entry)
    {
        entries.add(entry);
    }

    /** Entries whose values are TextureParam. */
    public Array<XmlEntry> getEntries()
    {
        return entries;
    }

    /** Writes JSON when the format name ends with "json", else XML; closes the stream. */
    public void write(OutputStream out, String format) throws IOException
    {
        ITagWriter writer = format != null && format.toLowerCase().endsWith("json") ? new JsonWriter(out) : new XmlWriter(out);
        writer.writeTag(Tag.textureLibrary);
        if (name != null) writer.writeTagAttribute(Attribute.name, name);
        for (XmlEntry entry : entries)
        {
            writer.writeTag(Tag.entry);
            writer.writeTagAttribute(Attribute.name, entry.name);
            TextureParamRW.writeTextureParam(writer, (TextureParam) entry.value, false, true);
            writer.endTag();
        }
        writer.endTag();
        writer.close();
    }

    /** Reads a library file, JSON when the path ends with "json", else XML. */
    public static TextureLibraryIO read(Stream stream) throws IOException
    {
        TextureLibraryIO io = new TextureLibraryIO(null);
        try (InputStream in = stream.open())
        {
            if (stream.getPath().toLowerCase().endsWith("json")) JsonTagParser.parse(io, in);
            else XmlTagParser.parse(io, in);
        }
        return io;
    }

    @Override
    public Enum<?> getTag(String name)
    {
        for (Tag t : Tag.values()) if (t.name().equals(name)) return t;
        return null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <E extends Enum<E>> Class<E>[] getAttributeClasses()
    {
        return new Class[]{Attribute.class};
    }

    @Override
    public void parseTag(Tag tag, TagAttributes<Tag, Attribute> attributes)
    {
        if (tag == Tag.textureLibrary) name = attributes.getAttribValueAsString(Attribute.name);
        else attributes.setSubTagParser(new TextureParamRW());
    }

    @Override
    public void parseTagEnd(Tag tag, TagAttributes<Tag, Attribute> attributes)
    {
        if (tag != Tag.entry) return;
        TextureParam value = ((TextureParamRW) attributes.getSubTagParser()).get();
        entries.add(new XmlEntry(attributes.getAttribValueAsString(Attribute.name), value));
    }
}
