// Stand-in for the engine's com.ixledex.shape.geometry.Skybox: a cube seen from inside, for a cube-map texture.
package com.ixledex.shape.geometry;

import com.ixledex.math.Vec3;
import com.ixledex.shape.IShapeRepresentation;

public class Skybox extends IShapeRepresentation.Base<Skybox>
{
    public final Vec3 center;
    public final float size;

    public Skybox(Vec3 center, float size)
    {
        this.center = new Vec3(center);
        this.size = size;
    }
}
