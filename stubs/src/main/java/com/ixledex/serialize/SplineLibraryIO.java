// Stand-in for the engine's com.ixledex.serialize.SplineLibraryIO: a named library of splines (*.spline.xml / *.spline.json), each
// entry written by SplineRW inside an <entry name>; the format (JSON or XML) follows the name given to
// write.
package com.ixledex.serialize;

import com.ixledex.spline.Spline;
import com.ixledex.io.Stream;
import com.ixledex.io.format.ITagParser;
import com.ixledex.io.format.ITagWriter;
import com.ixledex.io.format.JsonTagParser;
import com.ixledex.io.format.JsonWriter;
import com.ixledex.io.format.XmlTagParser;
import com.ixledex.io.format.XmlWriter;
import com.ixledex.util.Array;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SplineLibraryIO implements ITagParser<SplineLibraryIO.Tag, SplineLibraryIO.Attribute>
{
    public enum Tag
    {
        splineLibrary, entry
    }

    public enum Attribute
    {
        name
    }

    private final Array<XmlEntry> entries = new Array<>();
    private String name;

    public SplineLibraryIO(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public void add(XmlEntry entry)
    {
        entries.add(entry);
    }

    public Array<XmlEntry> getEntries()
    {
        return entries;
    }

    /** The value of the entry of that name, or null. */
    public Object find(String name)
    {
        for (XmlEntry e : entries) if (e.name.equals(name)) return e.value;
        return null;
    }

    /** Writes JSON when the format name ends with "json", else XML; closes the stream. */
    public void write(OutputStream out, String format) throws IOException
    {
        ITagWriter writer = format != null && format.toLowerCase().endsWith("json") ? new JsonWriter(out) : new XmlWriter(out);
        writer.writeTag(Tag.splineLibrary);
        if (name != null) writer.writeTagAttribute(Attribute.name, name);
        for (XmlEntry entry : entries)
        {
            writer.writeTag(Tag.entry);
            writer.writeTagAttribute(Attribute.name, entry.name);
            SplineRW.writeSpline(writer, (Spline) entry.value);
            writer.endTag();
        }
        writer.endTag();
        writer.close();
    }

    /** Reads a library file, JSON when the path ends with "json", else XML. */
    public static SplineLibraryIO read(Stream stream) throws IOException
    {
        SplineLibraryIO io = new SplineLibraryIO(null);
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
        if (tag == Tag.splineLibrary) name = attributes.getAttribValueAsString(Attribute.name);
        else attributes.setSubTagParser(new SplineRW());
    }

    @Override
    public void parseTagEnd(Tag tag, TagAttributes<Tag, Attribute> attributes)
    {
        if (tag != Tag.entry) return;
        Spline value = ((SplineRW) attributes.getSubTagParser()).get();
        if (value != null) entries.add(new XmlEntry(attributes.getAttribValueAsString(Attribute.name), value));
    }
}
