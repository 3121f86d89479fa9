// Stand-in for the engine's com.ixledex.util.Array: a growable list backed by java.util.ArrayList.
package com.ixledex.util;

import java.util.ArrayList;
import java.util.Collection;

public class Array<T> extends ArrayList<T>
{
    public Array()
    {
    }

    public Array(int capacity)
    {
        super(capacity);
    }

    public Array(Collection<? extends T> items)
    {
        super(items);
    }

    @SafeVarargs
    public final void addElements(T... items)
    {
        for (T item : items) add(item);
    }

    public void addElements(Collection<? extends T> items)
    {
        addAll(items);
    }
}
