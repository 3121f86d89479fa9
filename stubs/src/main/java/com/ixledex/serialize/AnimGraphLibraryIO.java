// Stand-in for the engine's com.ixledex.serialize.AnimGraphLibraryIO: a named library of animation graphs (*.anim.xml / *.anim.json), each
// entry written by AnimGraphRW inside an <entry name>; the format (JSON or XML) follows the name given to
// write.
package com.ixledex.serialize;

import com.ixledex.animation.graph.AnimGraph;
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

public class AnimGraphLibraryIO implements ITagParser<AnimGraphLibraryIO.Tag, AnimGraphLibraryIO.Attribute>
{
    public enum Tag
    {
        animGraphLibrary, entry
    }

    public enum Attribute
    {
        name
    }

    private final Array<XmlEntry> entries = new Array<>();
    private String name;

    public AnimGraphLibraryIO(String name)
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
        writer.writeTag(Tag.animGraphLibrary);
        if (name != null) writer.writeTagAttribute(Attribute.name, name);
        for (XmlEntry entry : entries)
        {
            writer.writeTag(Tag.entry);
            writer.writeTagAttribute(Attribute.name, entry.name);
            AnimGraphRW.writeAnimGraph(writer, (AnimGraph) entry.value, false);
            writer.endTag();
        }
        writer.endTag();
        writer.close();
    }

    /** Reads a library file, JSON when the path ends with "json", else XML. */
    public static AnimGraphLibraryIO read(Stream stream) throws IOException
    {
        AnimGraphLibraryIO io = new AnimGraphLibraryIO(null);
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
        if (tag == Tag.animGraphLibrary) name = attributes.getAttribValueAsString(Attribute.name);
        else attributes.setSubTagParser(new AnimGraphRW());
    }

    @Override
    public void parseTagEnd(Tag tag, TagAttributes<Tag, Attribute> attributes)
    {
        if (tag != Tag.entry) return;
        AnimGraph value = ((AnimGraphRW) attributes.getSubTagParser()).get();
        if (value != null) entries.add(new XmlEntry(attributes.getAttribValueAsString(Attribute.name), value));
    }
}
