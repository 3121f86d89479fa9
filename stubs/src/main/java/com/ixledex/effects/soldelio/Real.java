// Stand-in for the engine's com.ixledex.effects.soldelio.Real: user-placed waves over a Perlin noise.
package com.ixledex.effects.soldelio;

public class Real extends Noise
{
    private final Perlin perlin;

    public Real()
    {
        this(new Perlin());
    }

    public Real(Perlin perlin)
    {
        super("Real");
        this.perlin = perlin;
    }

    public Perlin getPerlinNoise()
    {
        return perlin;
    }
}
