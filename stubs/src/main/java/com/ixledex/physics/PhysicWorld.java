// Stand-in for the engine's com.ixledex.physics.PhysicWorld: makes collision shapes and bodies as data; no
// simulation, decomposition or mesh simplification runs.
package com.ixledex.physics;

import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.GeometryData;
import com.ixledex.util.Array;

public class PhysicWorld
{
    private final Array<CollisionObject> objects = new Array<>();

    public Array<CollisionObject> getCollisionObjects()
    {
        return objects;
    }

    public RigidBody createRigidBody(CollisionShape shape, Transform transform, float mass)
    {
        RigidBody body = new RigidBody(mass);
        body.setCollisionShape(shape);
        body.setTransform(transform);
        objects.add(body);
        return body;
    }

    public void destroyCollisionObject(CollisionObject object)
    {
        objects.remove(object);
    }

    public CollisionShape createBoxCollisionShape(Vec3 size)
    {
        CollisionShape shape = new CollisionShape(CollisionShape.Type.box);
        updateBoxCollisionShape(shape, size);
        return shape;
    }

    public void updateBoxCollisionShape(CollisionShape shape, Vec3 size)
    {
        shape.size.set(size);
    }

    public CollisionShape createSphereCollisionShape(float radius)
    {
        CollisionShape shape = new CollisionShape(CollisionShape.Type.sphere);
        updateSphereCollisionShape(shape, radius);
        return shape;
    }

    public void updateSphereCollisionShape(CollisionShape shape, float radius)
    {
        shape.size.set(radius, 0, 0);
    }

    public CollisionShape createCylinderCollisionShape(float height, float radius)
    {
        CollisionShape shape = new CollisionShape(CollisionShape.Type.cylinder);
        updateCylinderCollisionShape(shape, height, radius);
        return shape;
    }

    public void updateCylinderCollisionShape(CollisionShape shape, float height, float radius)
    {
        shape.size.set(radius, height, 0);
    }

    public CollisionShape createCapsuleCollisionShape(float height, float radius)
    {
        CollisionShape shape = new CollisionShape(CollisionShape.Type.capsule);
        updateCapsuleCollisionShape(shape, height, radius);
        return shape;
    }

    public void updateCapsuleCollisionShape(CollisionShape shape, float height, float radius)
    {
        shape.size.set(radius, height, 0);
    }

    public CollisionShape createConvexHullCollisionShape(Vec3Array points)
    {
        CollisionShape shape = new CollisionShape(CollisionShape.Type.convexHull);
        shape.points = points;
        return shape;
    }

    public CollisionShape createBvhTriangleCollisionShape(GeometryData geometry)
    {
        CollisionShape shape = new CollisionShape(CollisionShape.Type.mesh);
        shape.geometry = geometry;
        return shape;
    }

    /** Places the child at index of a compound shape. */
    public void updateChildTransform(CollisionShape compound, int index, Transform transform)
    {
        compound.setChildTransform(index, transform);
    }

    public CollisionShape createCompoundShape()
    {
        return new CollisionShape(CollisionShape.Type.compound);
    }

    /** Rebuilds a compound shape as one convex-hull child per hull of the decomposition. */
    public void updateChilds(CollisionShape compound, ConvexDecomposition decomposition)
    {
        compound.clearChildShapes();
        if (decomposition == null) return;
        for (Vec3Array hull : decomposition.hulls) compound.addChildShape(new Transform(), createConvexHullCollisionShape(hull));
    }

    /** The decomposition of the mesh into convex hulls; none are computed here, so it holds no hull. */
    public static ConvexDecomposition convexDecomposition(GeometryData geometry, ConvexDecomposition.VHACD settings)
    {
        return new ConvexDecomposition();
    }

    public static ConvexDecomposition convexDecomposition(GeometryData geometry, ConvexDecomposition.HACD settings)
    {
        return new ConvexDecomposition();
    }

    /** The mesh simplified to about the number of faces; no simplification runs here, so null. */
    public static GeometryData meshDecimator(GeometryData geometry, int targetFaces)
    {
        return null;
    }

    /** The points of the hull, reduced; no reduction runs here, so the points themselves. */
    public static Vec3Array optimizeConvexHull(Vec3Array points, boolean strong)
    {
        return points;
    }
}
