// Stand-in for the engine's com.ixledex.animation.KeyFrame: keys (time and value) kept in time
// order.
package com.ixledex.animation;

import com.ixledex.util.Array;

import java.util.Collection;

public class KeyFrame<T>
{
    private final Array<KeyData<T>> keys = new Array<>();

    public int size()
    {
        return keys.size();
    }

    public boolean isEmpty()
    {
        return keys.isEmpty();
    }

    public void clear()
    {
        keys.clear();
    }

    /** Adds the key after the keys of the same or an earlier time; returns its index. */
    public int insert(KeyData<T> key)
    {
        if (key == null) return -1;
        int i = keys.size();
        while (i > 0 && keys.get(i - 1).time > key.time) i--;
        keys.add(i, key);
        return i;
    }

    public int insert(float time, T value)
    {
        return insert(new KeyData<>(time, value));
    }

    public KeyData<T> getIndex(int index)
    {
        return keys.get(index);
    }

    /** Replaces the key at the index (the caller keeps the time order). */
    public void setIndex(int index, KeyData<T> key)
    {
        keys.set(index, key);
    }

    public KeyData<T> removeIndex(int index)
    {
        return keys.remove(index);
    }

    public float getTimeAt(int index)
    {
        return keys.get(index).time;
    }

    public T getValueAt(int index)
    {
        return keys.get(index).value;
    }

    public int indexOf(T value)
    {
        for (int i = 0; i < keys.size(); i++) if (keys.get(i).value == value) return i;
        return -1;
    }

    public float getStartTime()
    {
        return keys.isEmpty() ? 0 : keys.get(0).time;
    }

    public float getEndTime()
    {
        return keys.isEmpty() ? 0 : keys.get(keys.size() - 1).time;
    }

    /** The index of the last key at or before the time, or -1. */
    public int findIndex(float time)
    {
        int i = keys.size() - 1;
        while (i >= 0 && keys.get(i).time > time) i--;
        return i;
    }

    public void listKeyTimes(Collection<Float> times)
    {
        for (KeyData<T> k : keys) times.add(k.time);
    }
}
