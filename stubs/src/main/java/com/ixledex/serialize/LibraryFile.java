// Stand-in helper, not an engine type: what the *LibraryIO stand-ins share. A library file is a
// <library name> tag holding one <entry name> tag per value, each value written and read by the
// subclass's RW; it is JSON when the format name (on write) or the path (on read) ends with
// "json", else XML.
package com.ixledex.serialize;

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

abstract class LibraryFile<T, A extends Enum<A>> extends EnumTagParser<T, A>
{
    final Array<XmlEntry> entries = new Array<>();
    private String name;
    private final T libraryTag;
    private final T entryTag;
    private final A nameAttribute;

    /** tags: all the subclass's tag constants, among them the library's and the entry's. */
    LibraryFile(String name, Enum<?>[] tags, T libraryTag, T entryTag, A nameAttribute)
    {
        super(tags, nameAttribute.getDeclaringClass());
        this.name = name;
        this.libraryTag = libraryTag;
        this.entryTag = entryTag;
        this.nameAttribute = nameAttribute;
    }

    /** Writes one entry's value inside its <entry> tag. */
    abstract void writeValue(ITagWriter writer, Object value) throws IOException;

    /** A parser for one entry's value. */
    abstract ITagParser<?, ?> newValueParser();

    /** The value that a parser from newValueParser has read. */
    abstract Object parsedValue(ITagParser<?, ?> parser);

    /** Whether an entry whose value reads as null is kept. */
    boolean keepsNullValues()
    {
        return false;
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
    Object findValue(String name)
    {
        for (XmlEntry e : entries) if (e.name.equals(name)) return e.value;
        return null;
    }

    /** Writes JSON when the format name ends with "json", else XML; closes the stream. */
    public void write(OutputStream out, String format) throws IOException
    {
        ITagWriter writer = format != null && format.toLowerCase().endsWith("json") ? new JsonWriter(out) : new XmlWriter(out);
        writer.writeTag((Enum<?>) libraryTag);
        if (name != null) writer.writeTagAttribute(nameAttribute, name);
        for (XmlEntry entry : entries)
        {
            writer.writeTag((Enum<?>) entryTag);
            writer.writeTagAttribute(nameAttribute, entry.name);
            writeValue(writer, entry.value);
            writer.endTag();
        }
        writer.endTag();
        writer.close();
    }

    /** Reads a library file into the given library, JSON when the path ends with "json", else XML. */
    static <L extends LibraryFile<?, ?>> L read(Stream stream, L library) throws IOException
    {
        try (InputStream in = stream.open())
        {
            if (stream.getPath().toLowerCase().endsWith("json")) JsonTagParser.parse(library, in);
            else XmlTagParser.parse(library, in);
        }
        return library;
    }

    @Override
    public void parseTag(T tag, TagAttributes<T, A> attributes)
    {
        if (tag == libraryTag) name = attributes.getAttribValueAsString(nameAttribute);
        else attributes.setSubTagParser(newValueParser());
    }

    @Override
    public void parseTagEnd(T tag, TagAttributes<T, A> attributes)
    {
        if (tag != entryTag) return;
        Object value = parsedValue(attributes.getSubTagParser());
        if (value != null || keepsNullValues()) entries.add(new XmlEntry(attributes.getAttribValueAsString(nameAttribute), value));
    }
}
