// Stand-in for the engine's com.ixledex.shape.modifier.Aggregation: several shapes taken as one; its colour and
// wire state apply to all of them.
package com.ixledex.shape.modifier;

import com.ixledex.shape.IShapeRepresentation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Aggregation extends IShapeRepresentation.Base<Aggregation>
{
    private final List<IShapeRepresentation> shapes;

    public Aggregation(List<? extends IShapeRepresentation> shapes)
    {
        this.shapes = new ArrayList<>(shapes);
    }

    public static Aggregation of(List<? extends IShapeRepresentation> shapes)
    {
        return new Aggregation(shapes);
    }

    public static Aggregation of(IShapeRepresentation... shapes)
    {
        return new Aggregation(Arrays.asList(shapes));
    }

    public List<IShapeRepresentation> getShapes()
    {
        return shapes;
    }
}
