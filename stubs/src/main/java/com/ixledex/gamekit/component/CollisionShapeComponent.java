// Stand-in for the engine's com.ixledex.gamekit.component.CollisionShapeComponent: the collision shape of a game object, optionally a sensor.
package com.ixledex.gamekit.component;

import com.ixledex.gamekit.annotation.SerializableField;
import com.ixledex.physics.CollisionObject;
import com.ixledex.physics.CollisionShape;

public class CollisionShapeComponent extends ScriptComponent implements ICollisionComponent
{
    @SerializableField("Shape")
    public CollisionShape shape;
    @SerializableField("Sensor")
    public boolean sensor;
    /** The live physics object built from the shape; none, as no physics world runs here. */
    public CollisionObject getCollisionObject()
    {
        return null;
    }
}
