// Stand-in for the engine's com.ixledex.camera.IViewable: something that gives a look-at (view) matrix.
package com.ixledex.camera;

import com.ixledex.math.Mat4x4;

public interface IViewable
{
    /** Writes the look-at matrix into dest and returns dest. */
    Mat4x4 getLookAt(Mat4x4 dest);
}
