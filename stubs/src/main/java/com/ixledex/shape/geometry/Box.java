// Stand-in for the engine's com.ixledex.shape.geometry.Box: a box shape from a corner and a size.
package com.ixledex.shape.geometry;

import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.shape.IShapeRepresentation;

public class Box extends IShapeRepresentation.Base<Box>
{
    public final Vec3 position;
    public final Vec3 size;
    /** Texture coordinates of the far corner, or null for none. */
    public final Vec2 uv;

    public Box(Vec3 position, Vec3 size, Vec2 uv)
    {
        this.position = new Vec3(position);
        this.size = new Vec3(size);
        this.uv = uv;
    }
}
