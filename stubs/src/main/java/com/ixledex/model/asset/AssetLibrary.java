// Stand-in for the engine's com.ixledex.model.asset.AssetLibrary: assets by key, in insertion order.
package com.ixledex.model.asset;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

public class AssetLibrary<K, V> implements Iterable<Map.Entry<K, V>>
{
    protected final Map<K, V> entries;

    public AssetLibrary()
    {
        this(false);
    }

    /** A concurrent library may be used from several threads. */
    public AssetLibrary(boolean concurrent)
    {
        Map<K, V> map = new LinkedHashMap<>();
        entries = concurrent ? Collections.synchronizedMap(map) : map;
    }

    public V add(K key, V value)
    {
        return entries.put(key, value);
    }

    public V get(K key)
    {
        return entries.get(key);
    }

    public V getOrCreate(K key, Supplier<? extends V> creator)
    {
        synchronized (entries)
        {
            V value = entries.get(key);
            if (value == null) entries.put(key, value = creator.get());
            return value;
        }
    }

    public V remove(K key)
    {
        return entries.remove(key);
    }

    public boolean contains(K key)
    {
        return entries.containsKey(key);
    }

    public int size()
    {
        return entries.size();
    }

    public void clear()
    {
        entries.clear();
    }

    public Collection<K> keys()
    {
        synchronized (entries)
        {
            return new ArrayList<>(entries.keySet());
        }
    }

    public Collection<V> assets()
    {
        synchronized (entries)
        {
            return new ArrayList<>(entries.values());
        }
    }

    /** Iterates over a copy of the entries. */
    @Override
    public Iterator<Map.Entry<K, V>> iterator()
    {
        synchronized (entries)
        {
            return new ArrayList<>(new LinkedHashMap<>(entries).entrySet()).iterator();
        }
    }
}
