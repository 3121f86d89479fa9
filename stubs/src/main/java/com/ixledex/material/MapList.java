// Stand-in for the engine's com.ixledex.material.MapList: the texture maps of a surface, at most one
// per map type, in type order.
package com.ixledex.material;

import com.ixledex.material.Map.MapType;

import java.util.Iterator;
import java.util.TreeMap;

public class MapList implements Iterable<Map>
{
    private final TreeMap<MapType, Map> maps = new TreeMap<>();

    /** Adds the map, replacing the one of the same type. */
    public void put(Map map)
    {
        maps.put(map.type, map);
    }

    public Map get(MapType type)
    {
        return maps.get(type);
    }

    public Map remove(MapType type)
    {
        return maps.remove(type);
    }

    public void clear()
    {
        maps.clear();
    }

    /** Copies the maps of the other list into this one (new Map objects). */
    public void set(MapList other)
    {
        if (other == this) return;
        maps.clear();
        for (Map m : other)
        {
            Map copy = new Map(m.type);
            copy.set(m);
            put(copy);
        }
    }

    public int size()
    {
        return maps.size();
    }

    public boolean isEmpty()
    {
        return maps.isEmpty();
    }

    @Override
    public Iterator<Map> iterator()
    {
        return maps.values().iterator();
    }
}
