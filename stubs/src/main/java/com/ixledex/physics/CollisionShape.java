// Stand-in for the engine's com.ixledex.physics.CollisionShape: a collision shape described by data: its type,
// sizes, hull points, triangle mesh or child shapes, and its local transform.
package com.ixledex.physics;

import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.GeometryData;
import com.ixledex.util.Array;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.Capsule;
import com.ixledex.visibility.Cylinder;
import com.ixledex.visibility.Sphere;

public class CollisionShape
{
    public enum Type
    {
        box, sphere, cylinder, capsule, convexHull, mesh, compound
    }

    private final Type type;
    /** Box: full size; sphere: radius in x; cylinder and capsule: radius in x, height in y. */
    final Vec3 size = new Vec3();
    Vec3Array points;
    GeometryData geometry;
    private final Array<CollisionShape> children = new Array<>();
    private final Array<Transform> childTransforms = new Array<>();
    private final Transform transform = new Transform();

    public CollisionShape(Type type)
    {
        this.type = type;
    }

    public Type getType()
    {
        return type;
    }

    public Transform getTransform(Transform dest)
    {
        return dest.set(transform);
    }

    public void setTransform(Transform transform)
    {
        this.transform.set(transform);
    }

    // Compound

    public void addChildShape(Transform transform, CollisionShape child)
    {
        children.add(child);
        childTransforms.add(new Transform(transform));
    }

    public int getNumChildShapes()
    {
        return children.size();
    }

    public CollisionShape getChildShape(int index)
    {
        return children.get(index);
    }

    public Transform getChildTransform(int index, Transform dest)
    {
        return dest.set(childTransforms.get(index));
    }

    void setChildTransform(int index, Transform transform)
    {
        childTransforms.get(index).set(transform);
    }

    void clearChildShapes()
    {
        children.clear();
        childTransforms.clear();
    }

    // Volumes of the primitive shapes, centred on the origin

    public Box getBox(Box dest)
    {
        return dest.set(new Vec3(-size.x / 2, -size.y / 2, -size.z / 2), new Vec3(size.x / 2, size.y / 2, size.z / 2));
    }

    public Sphere getSphere(Sphere dest)
    {
        return dest.set(new Vec3(), size.x);
    }

    public Cylinder getCylinder(Cylinder dest)
    {
        return dest.set(new Vec3(), size.x, size.y);
    }

    public Capsule getCapsule(Capsule dest)
    {
        return dest.set(new Vec3(), size.x, size.y);
    }

    public Vec3Array getPoints()
    {
        return points;
    }

    public GeometryData getGeometry()
    {
        return geometry;
    }
}
