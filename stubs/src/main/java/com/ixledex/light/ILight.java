// Stand-in for the engine's com.ixledex.light.ILight: a light source.
package com.ixledex.light;

public interface ILight
{
    boolean isEnabled();

    LightType getLightType();
}
