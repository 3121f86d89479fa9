// Stand-in for the engine's com.ixledex.shape.IShapeRepresentation: a debug/gizmo shape described by data
// (geometry, colour, wire or filled, placement), which ShapeRenderer would turn into triangles or lines.
package com.ixledex.shape;

import com.ixledex.math.Color4b;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;

public interface IShapeRepresentation
{
    /** Sets the colour of this shape and returns it. */
    IShapeRepresentation withColor(Color4b color);

    /** Makes this shape drawn as lines and returns it. */
    IShapeRepresentation wired();

    /** This shape placed by a matrix, as a new shape. */
    default IShapeRepresentation at(Mat4x4 matrix)
    {
        return new Placed(this, matrix);
    }

    default IShapeRepresentation at(Vec3 position, Quat rotation)
    {
        return at(new Mat4x4().set(position, rotation, Vec3.ONE));
    }

    default IShapeRepresentation at(Vec3 position)
    {
        return at(position, Quat.IDENTITY);
    }

    default IShapeRepresentation at(float x, float y, float z)
    {
        return at(new Vec3(x, y, z));
    }

    default IShapeRepresentation at(Transform transform)
    {
        return at(transform.getMatrix(new Mat4x4()));
    }

    /** The colour and wire state every shape has; S is the shape's own class, which withColor and wired give back. */
    abstract class Base<S extends Base<S>> implements IShapeRepresentation
    {
        private Color4b color;
        private boolean wire;

        @Override
        @SuppressWarnings("unchecked")
        public S withColor(Color4b color)
        {
            this.color = color;
            return (S) this;
        }

        @Override
        @SuppressWarnings("unchecked")
        public S wired()
        {
            wire = true;
            return (S) this;
        }

        public Color4b getColor()
        {
            return color;
        }

        public boolean isWired()
        {
            return wire;
        }
    }

    /** A shape with the matrix placing it. */
    final class Placed extends Base<Placed>
    {
        private final IShapeRepresentation shape;
        private final Mat4x4 matrix;

        public Placed(IShapeRepresentation shape, Mat4x4 matrix)
        {
            this.shape = shape;
            this.matrix = new Mat4x4(matrix);
        }

        public IShapeRepresentation getShape()
        {
            return shape;
        }

        public Mat4x4 getMatrix()
        {
            return matrix;
        }
    }
}
