// Stand-in for the engine's com.ixledex.camera.IActivableCamera: a camera that can be switched on and off.
package com.ixledex.camera;

public interface IActivableCamera extends ICamera
{
    void setActive(boolean active);
}
