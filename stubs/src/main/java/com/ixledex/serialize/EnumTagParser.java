// Stand-in helper, not an engine type: the part of a tag parser that only depends on its enums,
// the tag constant of a name and the attribute enum, for the RW stand-ins and LibraryFile.
package com.ixledex.serialize;

import com.ixledex.io.format.ITagParser;

abstract class EnumTagParser<T, A> implements ITagParser<T, A>
{
    private final Enum<?>[] tags;
    private final Class<?> attributes;

    /** tags: the parser's tag constants; attributes: its attribute enum. */
    EnumTagParser(Enum<?>[] tags, Class<?> attributes)
    {
        this.tags = tags;
        this.attributes = attributes;
    }

    @Override
    public Enum<?> getTag(String name)
    {
        for (Enum<?> t : tags) if (t.name().equals(name)) return t;
        return null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <E extends Enum<E>> Class<E>[] getAttributeClasses()
    {
        return new Class[]{attributes};
    }
}
