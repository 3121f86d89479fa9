// Stand-in for the engine's com.ixledex.spline.CameraSplineFollower: a camera that moves along a
// spline, looking along it.
package com.ixledex.spline;

import com.ixledex.camera.ICamera;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec3;
import com.ixledex.scene.SceneView;

public class CameraSplineFollower implements ICamera
{
    private final SplineAnimator animator;

    public CameraSplineFollower(SplineAnimator animator)
    {
        this.animator = animator;
    }

    public SplineAnimator getSplineAnimator()
    {
        return animator;
    }

    @Override
    public void update(SceneView view, long deltaMillis)
    {
        animator.update(deltaMillis);
    }

    /** The view follows the spline; a look-at set from outside is not kept. */
    @Override
    public void setLookAt(Mat4x4 lookAt)
    {
    }

    @Override
    public Mat4x4 getLookAt(Mat4x4 dest)
    {
        Spline spline = animator.getSpline();
        if (spline.getNumControlPoints() == 0) return dest;
        float t = (float) animator.getNode().getCurrentTime();
        Vec3 eye = spline.getPosition(new Vec3(), t);
        Vec3 ahead = spline.getPosition(new Vec3(), t + 0.01f);
        if (ahead.x == eye.x && ahead.y == eye.y && ahead.z == eye.z)
        {
            // At the end of the spline: look along the last segment's direction.
            Vec3 back = spline.getPosition(new Vec3(), t - 0.01f);
            ahead = new Vec3(2 * eye.x - back.x, 2 * eye.y - back.y, 2 * eye.z - back.z);
        }
        dest.lookAt(eye, ahead, Vec3.AXIS_Y);
        return dest;
    }
}
