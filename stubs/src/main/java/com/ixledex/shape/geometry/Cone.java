// Stand-in for the engine's com.ixledex.shape.geometry.Cone: a cone (or truncated cone) along Y.
package com.ixledex.shape.geometry;

import com.ixledex.math.Vec2;
import com.ixledex.shape.IShapeRepresentation;

public class Cone extends IShapeRepresentation.Base<Cone>
{
    public final float height;
    public final float baseRadius;
    public final float topRadius;
    public final Vec2 uv;
    public final int slices;
    public final boolean closed;

    public Cone(float height, float baseRadius, float topRadius, Vec2 uv, int slices, boolean closed)
    {
        this.height = height;
        this.baseRadius = baseRadius;
        this.topRadius = topRadius;
        this.uv = uv;
        this.slices = slices;
        this.closed = closed;
    }
}
