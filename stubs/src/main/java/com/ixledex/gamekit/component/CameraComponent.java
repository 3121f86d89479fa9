// Stand-in for the engine's com.ixledex.gamekit.component.CameraComponent: a camera attached to a game object.
package com.ixledex.gamekit.component;


public class CameraComponent extends ScriptComponent
{
}
