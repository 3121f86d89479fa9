// Stand-in for the engine's com.ixledex.gamekit.component.IConstraintComponent: a physics joint between game objects.
package com.ixledex.gamekit.component;

public interface IConstraintComponent extends IComponent
{
}
