// Stand-in for the engine's com.ixledex.gamekit.component.ILightComponent: a light attached to a game object.
package com.ixledex.gamekit.component;

public interface ILightComponent extends IComponent
{
}
