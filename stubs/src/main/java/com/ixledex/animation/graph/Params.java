// Stand-in for the engine's com.ixledex.animation.graph.Params: the named parameters (boolean, int
// or float) of an animation graph, in insertion order.
package com.ixledex.animation.graph;

import java.util.LinkedHashMap;

public class Params extends LinkedHashMap<String, Object>
{
    public boolean isBool(String name)
    {
        return get(name) instanceof Boolean;
    }

    public boolean isInt(String name)
    {
        return get(name) instanceof Integer;
    }

    public boolean isFloat(String name)
    {
        return get(name) instanceof Float;
    }

    public boolean getBool(String name)
    {
        Object v = get(name);
        return v instanceof Boolean && (Boolean) v;
    }

    public int getInt(String name)
    {
        Object v = get(name);
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    public float getFloat(String name)
    {
        Object v = get(name);
        return v instanceof Number ? ((Number) v).floatValue() : 0;
    }

    public void setBool(String name, boolean value)
    {
        put(name, value);
    }

    public void setInt(String name, int value)
    {
        put(name, value);
    }

    public void setFloat(String name, float value)
    {
        put(name, value);
    }
}
