// Stand-in for the engine's com.ixledex.light.LightType: directional, positional or spot light.
package com.ixledex.light;

public enum LightType
{
    Directional, Positional, Spot;

    public boolean isPositional()
    {
        return this != Directional;
    }

    public boolean isSpot()
    {
        return this == Spot;
    }
}
