// Stand-in for the engine's com.ixledex.gamekit.component.CharacterControllerComponent: a capsule-shaped character collider (radius, total height).
package com.ixledex.gamekit.component;


public class CharacterControllerComponent extends ScriptComponent implements ICollisionComponent
{
    public float radius = 0.5f;
    public float height = 2;
}
