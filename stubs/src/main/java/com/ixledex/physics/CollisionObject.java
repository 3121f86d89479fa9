// Stand-in for the engine's com.ixledex.physics.CollisionObject: an object of a physics world with a shape and a
// transform (held only; nothing is simulated).
package com.ixledex.physics;

import com.ixledex.math.Transform;

public class CollisionObject
{
    private CollisionShape collisionShape;
    private final Transform transform = new Transform();

    public CollisionShape getCollisionShape()
    {
        return collisionShape;
    }

    public void setCollisionShape(CollisionShape shape)
    {
        collisionShape = shape;
    }

    public Transform getTransform(Transform dest)
    {
        return dest.set(transform);
    }

    public void setTransform(Transform transform)
    {
        this.transform.set(transform);
    }
}
