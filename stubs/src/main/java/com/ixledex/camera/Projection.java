// Stand-in for the engine's com.ixledex.camera.Projection: a perspective and an orthographic projection, one
// of them in use.
package com.ixledex.camera;

import com.ixledex.math.Mat4x4;

public class Projection
{
    private final PerspectiveProjection perspective = new PerspectiveProjection();
    private final OrthographicProjection orthographic = new OrthographicProjection();
    private boolean ortho;

    public PerspectiveProjection getPerspective()
    {
        return perspective;
    }

    public OrthographicProjection getOrthographic()
    {
        return orthographic;
    }

    public boolean isOrthographic()
    {
        return ortho;
    }

    public boolean isPerspective()
    {
        return !ortho;
    }

    /** Switches to the perspective projection and gives its matrix. */
    public Mat4x4 getPerspectiveMatrix()
    {
        ortho = false;
        return perspective.getMatrix();
    }

    /** Switches to the orthographic projection and gives its matrix. */
    public Mat4x4 getOrthographicMatrix()
    {
        ortho = true;
        return orthographic.getMatrix();
    }

    /** Sets the orthographic clip box and switches to it. */
    public void setOrthographic(float left, float right, float bottom, float top, float zNear, float zFar)
    {
        orthographic.set(left, right, bottom, top, zNear, zFar);
        ortho = true;
    }

    /** The matrix of the projection in use. */
    public Mat4x4 getMatrix()
    {
        return ortho ? orthographic.getMatrix() : perspective.getMatrix();
    }
}
