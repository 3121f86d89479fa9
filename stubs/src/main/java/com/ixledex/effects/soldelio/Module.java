// Stand-in for the engine's com.ixledex.effects.soldelio.Module: the water geometry of SoldeLio (Hydrax module),
// moved by a noise; no mesh is built here.
package com.ixledex.effects.soldelio;

public abstract class Module
{
    private final String name;
    private Noise noise;
    private boolean visible = true;

    protected Module(String name, Noise noise)
    {
        this.name = name;
        this.noise = noise;
    }

    public String getName()
    {
        return name;
    }

    public Noise getNoise()
    {
        return noise;
    }

    public void setNoise(Noise noise)
    {
        this.noise = noise;
    }

    public boolean isVisible()
    {
        return visible;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    public void update(float timeSinceLastFrame)
    {
        if (noise != null) noise.update(timeSinceLastFrame);
    }
}
