// Stand-in for the engine's com.ixledex.gamekit.component.OmniLightComponent: a point light attached to a game object.
package com.ixledex.gamekit.component;


public class OmniLightComponent extends ScriptComponent implements ILightComponent
{
}
