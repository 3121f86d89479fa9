// Stand-in for the engine's com.ixledex.effects.soldelio.ProjectedGrid: a water grid projected from the camera
// onto a plane, and its settings (Hydrax defaults); no grid is built.
package com.ixledex.effects.soldelio;

import com.ixledex.math.Plane;

public class ProjectedGrid extends Module
{
    /** Whether grids are computed on a worker thread. */
    public static boolean USE_THREADING;

    public static class Options
    {
        public int complexity = 256;
        public float strength = 35;
        public float elevation = 50;
        public boolean smooth;
        public boolean forceRecalculateGeometry;
        public boolean choppyWaves = true;
        public float choppyStrength = 3.75f;
    }

    private final SoldeLio soldelio;
    private final Plane plane;
    private Options options;

    public ProjectedGrid(SoldeLio soldelio, Noise noise, Plane plane, Options options)
    {
        super("ProjectedGrid", noise);
        this.soldelio = soldelio;
        this.plane = new Plane(plane);
        this.options = options;
    }

    public SoldeLio getSoldeLio()
    {
        return soldelio;
    }

    public Plane getPlane()
    {
        return plane;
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
