// Stand-in for the engine's com.ixledex.gamekit.component.UiComponent: a UI layer attached to a game object.
package com.ixledex.gamekit.component;


public class UiComponent extends ScriptComponent
{
}
