// Stand-in for the engine's com.ixledex.gamekit.component.DefaultPipelineComponent: selects the default render pipeline for a game object's scene.
package com.ixledex.gamekit.component;


public class DefaultPipelineComponent extends ScriptComponent
{
}
