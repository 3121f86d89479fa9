// Stand-in for the engine's com.ixledex.camera.OrthographicProjection: the clip box of an orthographic view,
// with a zoom factor.
package com.ixledex.camera;

import com.ixledex.math.Mat4x4;

public class OrthographicProjection
{
    private float left = -1, right = 1, bottom = -1, top = 1, zNear = -1, zFar = 1;
    private float zoom = 1;
    private final Mat4x4 matrix = new Mat4x4();

    public void set(float left, float right, float bottom, float top, float zNear, float zFar)
    {
        this.left = left;
        this.right = right;
        this.bottom = bottom;
        this.top = top;
        this.zNear = zNear;
        this.zFar = zFar;
    }

    public float getLeft()
    {
        return left;
    }

    public float getRight()
    {
        return right;
    }

    public float getBottom()
    {
        return bottom;
    }

    public float getTop()
    {
        return top;
    }

    public float getZNear()
    {
        return zNear;
    }

    public float getZFar()
    {
        return zFar;
    }

    public float getZoom()
    {
        return zoom;
    }

    public void setZoom(float zoom)
    {
        this.zoom = zoom;
    }

    /** The GL orthographic matrix (column-major) of the clip box divided by the zoom. */
    public Mat4x4 getMatrix()
    {
        float l = left / zoom, r = right / zoom, b = bottom / zoom, t = top / zoom;
        float[] m = new float[16];
        m[0] = 2 / (r - l);
        m[5] = 2 / (t - b);
        m[10] = -2 / (zFar - zNear);
        m[12] = -(r + l) / (r - l);
        m[13] = -(t + b) / (t - b);
        m[14] = -(zFar + zNear) / (zFar - zNear);
        m[15] = 1;
        matrix.set(new Mat4x4(m));
        return matrix;
    }
}
