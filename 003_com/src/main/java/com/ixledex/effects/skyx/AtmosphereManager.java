// AtmosphereManager, part of SkyX: the atmosphere scattering settings of a
// SkyX sky (defaults of SkyX); nothing is computed or drawn.
package com.ixledex.effects.skyx;

import com.ixledex.math.Vec3;

/**
 * Holds one Options instance for a sky. setOptions and updateOptions both replace the reference,
 * and destroy has no body, so nothing here needs to be freed.
 */
public class AtmosphereManager
{
    /** Scattering settings. */
    public static class Options
    {
        public float innerRadius = 9.77501f;
        public float outerRadius = 10.2963f;
        public float heightPosition = 0.01f;
        public float rayleighMultiplier = 0.0022f;
        public float mieMultiplier = 0.000675f;
        public float sunIntensity = 30;
        public Vec3 waveLength = new Vec3(0.57f, 0.52f, 0.44f);
        /** Mie phase asymmetry. */
        public float g = -0.991f;
        public float exposure = 3;
        public int numberOfSamples = 4;

        public Options()
        {
        }

        /**
         * Copies waveLength into a new Vec3, so later edits to the caller's vector do not reach
         * these options. Every other field is a primitive and is taken by value.
         */
        public Options(float innerRadius, float outerRadius, float heightPosition, float rayleighMultiplier, float mieMultiplier,
                float sunIntensity, Vec3 waveLength, float g, float exposure, int numberOfSamples)
        {
            this.innerRadius = innerRadius;
            this.outerRadius = outerRadius;
            this.heightPosition = heightPosition;
            this.rayleighMultiplier = rayleighMultiplier;
            this.mieMultiplier = mieMultiplier;
            this.sunIntensity = sunIntensity;
            this.waveLength = new Vec3(waveLength);
            this.g = g;
            this.exposure = exposure;
            this.numberOfSamples = numberOfSamples;
        }
    }

    private final SkyX skyX;
    /**
     * Starts with the defaults of the no-argument Options, so getOptions returns a usable object
     * until null is passed to setOptions or updateOptions.
     */
    private Options options = new Options();

    public AtmosphereManager(SkyX skyX)
    {
        this.skyX = skyX;
    }

    public SkyX getSkyX()
    {
        return skyX;
    }

    public Options getOptions()
    {
        return options;
    }

    /**
     * The options are kept by reference, not copied, so later edits to the passed object show
     * through getOptions.
     */
    public void setOptions(Options options)
    {
        this.options = options;
    }

    /** Takes the options in (the shader parameters would be updated from them). */
    public void updateOptions(Options options)
    {
        this.options = options;
    }

    public void destroy()
    {
    }
}
