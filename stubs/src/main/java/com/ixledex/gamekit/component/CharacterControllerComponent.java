// Stand-in for the engine's com.ixledex.gamekit.component.CharacterControllerComponent: a capsule-shaped character collider (radius, total height).
package com.ixledex.gamekit.component;

import com.ixledex.gamekit.annotation.SerializableField;


public class CharacterControllerComponent extends ScriptComponent implements ICollisionComponent
{
    @SerializableField("Radius")
    public float radius = 0.5f;
    @SerializableField("Height")
    public float height = 2;
}
