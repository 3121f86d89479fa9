// Stand-in for the engine's com.ixledex.effects.soldelio.Perlin: Perlin-noise waves and their settings (Hydrax defaults).
package com.ixledex.effects.soldelio;

public class Perlin extends Noise
{
    public static class Options
    {
        public int octaves = 8;
        public float scale = 0.085f;
        public float fallOff = 0.49f;
        public float animSpeed = 1.4f;
        public float timeMultiplier = 1.27f;
    }

    private Options options;

    public Perlin()
    {
        this(new Options());
    }

    public Perlin(Options options)
    {
        super("Perlin");
        this.options = options;
    }

    public Options getOptions()
    {
        return options;
    }

    public void setOptions(Options options)
    {
        this.options = options;
    }
}
