// Stand-in for the engine's com.ixledex.memory.ObjectPool: reusable objects made by a factory.
package com.ixledex.memory;

import java.util.ArrayDeque;
import java.util.function.Supplier;

public class ObjectPool<T>
{
    private final ArrayDeque<T> free;
    private final Supplier<? extends T> factory;

    public ObjectPool(int capacity, Supplier<? extends T> factory)
    {
        this.free = new ArrayDeque<>(Math.max(1, capacity));
        this.factory = factory;
    }

    /** A free object, or a new one when none is free. */
    public T use()
    {
        T item = free.poll();
        return item != null ? item : factory.get();
    }

    public void release(T item)
    {
        free.push(item);
    }
}
