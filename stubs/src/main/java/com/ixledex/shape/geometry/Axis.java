// Stand-in for the engine's com.ixledex.shape.geometry.Axis: the three coloured axis lines of a given length.
package com.ixledex.shape.geometry;

import com.ixledex.shape.IShapeRepresentation;

public class Axis extends IShapeRepresentation.Base<Axis>
{
    public final float size;

    public Axis(float size)
    {
        this.size = size;
    }
}
