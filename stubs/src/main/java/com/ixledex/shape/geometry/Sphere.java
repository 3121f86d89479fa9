// Stand-in for the engine's com.ixledex.shape.geometry.Sphere: a sphere shape centred on the origin.
package com.ixledex.shape.geometry;

import com.ixledex.math.Vec3;
import com.ixledex.shape.IShapeRepresentation;

public class Sphere extends IShapeRepresentation.Base<Sphere>
{
    public final float radius;
    public final int slices;
    public final int stacks;
    /** Two options of the engine's sphere, held as given (every caller passes false). */
    public final boolean option1;
    public final boolean option2;

    public Sphere(float radius, int slices, int stacks, boolean option1, boolean option2)
    {
        this.radius = radius;
        this.slices = slices;
        this.stacks = stacks;
        this.option1 = option1;
        this.option2 = option2;
    }

    /** The shape of a sphere volume, placed at its center. */
    public static IShapeRepresentation of(com.ixledex.visibility.Sphere volume, int slices, int stacks)
    {
        return new Sphere(volume.getRadius(), slices, stacks, false, false).at(volume.getCenter(new Vec3()));
    }
}
