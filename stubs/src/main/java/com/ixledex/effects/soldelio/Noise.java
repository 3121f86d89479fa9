// Stand-in for the engine's com.ixledex.effects.soldelio.Noise: the base of the wave height generators of SoldeLio
// (Hydrax); heights are not computed here.
package com.ixledex.effects.soldelio;

public abstract class Noise
{
    private final String name;

    protected Noise(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    /** The wave height at (x, y); no waves are simulated, so 0. */
    public float getValue(float x, float y)
    {
        return 0;
    }

    public void update(float timeSinceLastFrame)
    {
    }
}
