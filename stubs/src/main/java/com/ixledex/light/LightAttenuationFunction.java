// Stand-in for the engine's com.ixledex.light.LightAttenuationFunction: how generated shaders fade
// light with distance.
package com.ixledex.light;

public enum LightAttenuationFunction
{
    none, linear, quadratic, standard
}
