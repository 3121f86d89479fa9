// Stand-in for the engine's com.ixledex.shape.geometry.Quad: a parallelogram spanned by two edge vectors from the origin.
package com.ixledex.shape.geometry;

import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.shape.IShapeRepresentation;

public class Quad extends IShapeRepresentation.Base<Quad>
{
    public final Vec3 u;
    public final Vec3 v;
    /** Texture coordinates of the far corner, or null for none. */
    public final Vec2 uv;

    public Quad(Vec3 u, Vec3 v, Vec2 uv)
    {
        this.u = new Vec3(u);
        this.v = new Vec3(v);
        this.uv = uv;
    }
}
