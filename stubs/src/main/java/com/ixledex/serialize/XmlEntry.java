// Stand-in for the engine's com.ixledex.serialize.XmlEntry: a named value of a library file.
package com.ixledex.serialize;

public class XmlEntry
{
    public final String name;
    public final Object value;

    public XmlEntry(String name, Object value)
    {
        this.name = name;
        this.value = value;
    }
}
