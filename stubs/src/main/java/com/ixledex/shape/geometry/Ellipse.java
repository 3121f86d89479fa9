// Stand-in for the engine's com.ixledex.shape.geometry.Ellipse: an ellipse in the XZ plane, whole or an arc.
package com.ixledex.shape.geometry;

import com.ixledex.math.Vec2;
import com.ixledex.shape.IShapeRepresentation;

public class Ellipse extends IShapeRepresentation.Base<Ellipse>
{
    public final float radiusX;
    public final float radiusZ;
    /** The arc as start and end fractions of a turn, or null for the whole ellipse. */
    public final Vec2 arc;
    public final int segments;

    public Ellipse(float radiusX, float radiusZ, Vec2 arc, int segments)
    {
        this.radiusX = radiusX;
        this.radiusZ = radiusZ;
        this.arc = arc;
        this.segments = segments;
    }
}
