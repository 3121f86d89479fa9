// Stand-in for the engine's com.ixledex.io.input.IInputListener: polls the input once per frame for a scene view.
package com.ixledex.io.input;

import com.ixledex.scene.SceneView;

public interface IInputListener
{
    void processInput(SceneView view, IInput input);
}
