// Stand-in for the engine's com.ixledex.effects.soldelio.FFT: ocean waves from an FFT spectrum, and their settings
// (Hydrax defaults).
package com.ixledex.effects.soldelio;

import com.ixledex.math.Vec2;

public class FFT extends Noise
{
    public static class Options
    {
        public int resolution = 128;
        public float physicalResolution = 32;
        public float scale = 0.25f;
        public Vec2 windDirection = new Vec2(2, 2);
        public float animationSpeed = 1;
        public float kwPower = 6;
        public float amplitude = 1;
    }

    private Options options;

    public FFT()
    {
        this(new Options());
    }

    public FFT(Options options)
    {
        super("FFT");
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
