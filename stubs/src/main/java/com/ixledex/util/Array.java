// Stand-in for the engine's com.ixledex.util.Array: a growable list backed by java.util.ArrayList.
package com.ixledex.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Function;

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

    /** Replaces the contents by those of items. */
    public void set(Array<? extends T> items)
    {
        if (items == this) return;
        clear();
        addAll(items);
    }

    public void addElements(Collection<? extends T> items)
    {
        addAll(items);
    }

    public void addElements(Iterable<? extends T> items)
    {
        for (T item : items) add(item);
    }

    @SafeVarargs
    public static <T> Array<T> of(T... items)
    {
        Array<T> array = new Array<>(items.length);
        for (T item : items) array.add(item);
        return array;
    }

    /** The results of f for each item, in order. */
    public static <T, R> Array<R> map(Iterable<? extends T> items, Function<? super T, ? extends R> f)
    {
        Array<R> array = new Array<>();
        for (T item : items) array.add(f.apply(item));
        return array;
    }

    /** Grows with nulls or shrinks to the size. */
    public void setSize(int size)
    {
        while (size() > size) remove(size() - 1);
        while (size() < size) add(null);
    }

    @Override
    public Array<T> clone()
    {
        return new Array<>(this);
    }

    // Stack use: the end of the list is the top.

    public void push(T item)
    {
        add(item);
    }

    /** The top item, or null when empty. */
    public T peek()
    {
        return isEmpty() ? null : get(size() - 1);
    }

    public T pop()
    {
        return remove(size() - 1);
    }

    public T removeLast()
    {
        return remove(size() - 1);
    }

    public T getLast()
    {
        return get(size() - 1);
    }

    public T getFirst()
    {
        return get(0);
    }
}
