// Stand-in for the engine's com.ixledex.shape.geometry.Capsule: the shape of a capsule volume (a
// cylinder of the volume's height with a half sphere at each end), drawn with the given slices.
package com.ixledex.shape.geometry;

import com.ixledex.math.Vec3;
import com.ixledex.shape.IShapeRepresentation;

public class Capsule extends IShapeRepresentation.Base<Capsule>
{
    public final Vec3 bottom;
    public final float radius;
    public final float height;
    public final int slices;

    public Capsule(com.ixledex.visibility.Capsule volume, int slices)
    {
        this.bottom = volume.getBottom(new Vec3());
        this.radius = volume.getRadius();
        this.height = volume.getHeight();
        this.slices = slices;
    }
}
