// Stand-in for the engine's com.ixledex.camera.PerspectiveProjection: field of view, aspect ratio and clip
// planes, and the matrix they make.
package com.ixledex.camera;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec2;
import com.ixledex.visibility.IBoundable;

public class PerspectiveProjection
{
    private float fovY = 45f;
    private float ratio = 1f;
    private float zNear = 0.1f;
    private float zFar = 1000f;
    private final Mat4x4 matrix = new Mat4x4();

    public float getFovY()
    {
        return fovY;
    }

    public void setFovY(float fovY)
    {
        this.fovY = fovY;
    }

    public float getRatio()
    {
        return ratio;
    }

    public void setRatio(float ratio)
    {
        this.ratio = ratio;
    }

    public float getZNear()
    {
        return zNear;
    }

    public void setZNear(float zNear)
    {
        this.zNear = zNear;
    }

    public float getZFar()
    {
        return zFar;
    }

    public void setZFar(float zFar)
    {
        this.zFar = zFar;
    }

    /** Width and height of the view plane at the given distance from the eye. */
    public Vec2 getPlaneSize(float distance)
    {
        float h = 2f * distance * (float) Math.tan(Math.toRadians(fovY) / 2);
        return new Vec2(h * ratio, h);
    }

    /** The GL perspective matrix (column-major) of the current settings. */
    public Mat4x4 getMatrix()
    {
        float f = 1f / (float) Math.tan(Math.toRadians(fovY) / 2);
        float[] m = new float[16];
        m[0] = f / ratio;
        m[5] = f;
        m[10] = (zFar + zNear) / (zNear - zFar);
        m[11] = -1;
        m[14] = 2 * zFar * zNear / (zNear - zFar);
        matrix.set(new Mat4x4(m));
        return matrix;
    }

    /** Fits the clip planes to a volume seen by a camera; with no geometry to measure, nothing changes. */
    public void adjust(IViewable camera, IBoundable volume, float nearRatio, float minNear, float farRatio, float maxFar)
    {
    }
}
