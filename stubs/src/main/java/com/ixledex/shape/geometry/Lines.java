// Stand-in for the engine's com.ixledex.shape.geometry.Lines: line segments, one per pair of points.
package com.ixledex.shape.geometry;

import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.shape.IShapeRepresentation;

public class Lines extends IShapeRepresentation.Base<Lines>
{
    public final Vec3Array points;

    public Lines(Vec3Array points)
    {
        this.points = points;
    }

    public static Lines line(Vec3 from, Vec3 to)
    {
        Vec3Array points = new Vec3Array(2);
        points.set(0, from);
        points.set(1, to);
        return new Lines(points);
    }
}
