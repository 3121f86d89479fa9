// Stand-in for the engine's com.ixledex.camera.ICamera: a camera updated each frame against a scene view.
package com.ixledex.camera;

import com.ixledex.math.Mat4x4;
import com.ixledex.scene.SceneView;

public interface ICamera extends IViewable
{
    void update(SceneView view, long deltaMillis);

    void setLookAt(Mat4x4 lookAt);
}
