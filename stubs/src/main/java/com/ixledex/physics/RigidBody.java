// Stand-in for the engine's com.ixledex.physics.RigidBody: a collision object with a mass (0 = static).
package com.ixledex.physics;

import com.ixledex.math.Transform;

public class RigidBody extends CollisionObject
{
    private float mass;

    public RigidBody(float mass)
    {
        this.mass = mass;
    }

    public float getMass()
    {
        return mass;
    }

    public void setMass(float mass)
    {
        this.mass = mass;
    }

    /** Places the body and stops its motion (it never moves here). */
    public void setTransformAndStop(Transform transform)
    {
        setTransform(transform);
    }
}
