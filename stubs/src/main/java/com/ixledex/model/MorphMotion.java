// Stand-in for the engine's com.ixledex.model.MorphMotion: a named animation of morph target weights.
package com.ixledex.model;

import com.ixledex.animation.KeyFrame;
import com.ixledex.math.Percent;

import java.util.LinkedHashMap;
import java.util.Map;

public class MorphMotion
{
    public String name;
    public final Map<String, KeyFrame<Percent>> targetKeys = new LinkedHashMap<>();

    public MorphMotion(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    @Override
    public String toString()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }
}
