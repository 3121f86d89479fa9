// Stand-in for the engine's com.ixledex.gamekit.component.RigidBodyComponent: the rigid body settings of a game object (no simulation here).
package com.ixledex.gamekit.component;


public class RigidBodyComponent extends ScriptComponent
{
    public float mass = 1;
}
