// Stand-in for the engine's com.ixledex.shape.geometry.Cubemap2d: a box whose faces show the six parts of a
// cube map unfolded in a 2D texture.
package com.ixledex.shape.geometry;

import com.ixledex.math.Vec3;
import com.ixledex.shape.IShapeRepresentation;

public class Cubemap2d extends IShapeRepresentation.Base<Cubemap2d>
{
    public final Vec3 position;
    public final Vec3 size;

    public Cubemap2d(Vec3 position, Vec3 size)
    {
        this.position = new Vec3(position);
        this.size = new Vec3(size);
    }
}
