// Stand-in for the engine's com.ixledex.gamekit.component.ShadowPipelineComponent: selects the shadow-mapping render pipeline for a game object's scene.
package com.ixledex.gamekit.component;


public class ShadowPipelineComponent extends ScriptComponent
{
}
