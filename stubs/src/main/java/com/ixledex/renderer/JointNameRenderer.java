// Stand-in for the engine's com.ixledex.renderer.JointNameRenderer: draws the joint names of a model (nothing here).
package com.ixledex.renderer;

import com.ixledex.font.IFont;
import com.ixledex.model.Model;
import com.ixledex.opengl.IGLApi;
import com.ixledex.scene.SceneView;

public class JointNameRenderer
{
    public void render(IGLApi api, IFont font, SceneView view, Model model)
    {
    }
}
