// Stand-in for the engine's com.ixledex.camera.View: a camera's viewport, projection and modelview (look-at)
// matrix. Applying them loads the GL state of the context (nothing is drawn).
package com.ixledex.camera;

import com.ixledex.math.Line;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec3;
import com.ixledex.opengl.IGL;

public class View
{
    /** The modelview (look-at) matrix of a view. */
    public static class ModelView
    {
        private final Mat4x4 matrix = new Mat4x4();

        public Mat4x4 getMatrix()
        {
            return matrix;
        }
    }

    public final Viewport viewport;
    public final Projection projection;
    public final ModelView modelview = new ModelView();

    public View()
    {
        this(new Viewport(), new Projection());
    }

    public View(Viewport viewport, Projection projection)
    {
        this.viewport = viewport != null ? viewport : new Viewport();
        this.projection = projection != null ? projection : new Projection();
    }

    public void setViewport(IGL gl)
    {
        gl.glViewport(viewport.x, viewport.y, viewport.width, viewport.height);
    }

    /** Loads the projection matrix in use into the GL projection stack. */
    public void setProjection(IGL gl)
    {
        gl.getGLc().getProjection().set(projection.getMatrix());
    }

    /** Projects a world point to the window: x, y in pixels (GL convention, y up from the viewport's bottom), z the depth from 0 (near) to 1 (far). */
    public Vec3 project(Vec3 out, Vec3 in)
    {
        Mat4x4 m = Mat4x4.multiply(new Mat4x4(), projection.getMatrix(), modelview.getMatrix());
        m.multiplyDivW(out, in);
        return out.set(viewport.x + (out.x + 1) / 2 * viewport.width, viewport.y + (out.y + 1) / 2 * viewport.height, (out.z + 1) / 2);
    }

    /** The ray from the eye through a pointer position (pixels, y down from the viewport's top). */
    public Line getRayFromMouse(Line ray, int x, int y)
    {
        Mat4x4 inverse = Mat4x4.multiply(new Mat4x4(), projection.getMatrix(), modelview.getMatrix()).inverse();
        float nx = 2f * (x - viewport.x) / Math.max(viewport.width, 1) - 1;
        float ny = 1 - 2f * (y - viewport.y) / Math.max(viewport.height, 1);
        Vec3 near = inverse.multiplyDivW(new Vec3(), new Vec3(nx, ny, -1));
        Vec3 far = inverse.multiplyDivW(new Vec3(), new Vec3(nx, ny, 1));
        return ray.setPoints(near, far);
    }

    public void setViewportAndProjection(IGL gl)
    {
        setViewport(gl);
        setProjection(gl);
    }
}
