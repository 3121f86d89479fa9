// Stand-in for the engine's com.ixledex.gamekit.component.ICollisionComponent: the collision part of a game object.
package com.ixledex.gamekit.component;

public interface ICollisionComponent extends IComponent
{
}
