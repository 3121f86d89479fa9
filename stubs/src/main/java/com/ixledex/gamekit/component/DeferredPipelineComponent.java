// Stand-in for the engine's com.ixledex.gamekit.component.DeferredPipelineComponent: selects the deferred render pipeline for a game object's scene.
package com.ixledex.gamekit.component;


public class DeferredPipelineComponent extends ScriptComponent
{
}
