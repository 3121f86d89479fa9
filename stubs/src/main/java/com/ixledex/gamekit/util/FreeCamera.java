// Stand-in for the engine's com.ixledex.gamekit.util.FreeCamera: a fly-through camera; it keeps its look-at
// matrix, transform and speeds (no pointer input moves it here).
package com.ixledex.gamekit.util;

import com.ixledex.camera.IActivableCamera;
import com.ixledex.io.input.IInput;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.scene.SceneView;

public class FreeCamera implements IActivableCamera
{
    private final Mat4x4 lookAt = new Mat4x4();
    private final Transform transform = new Transform();
    private final IMovable movable = new IMovable()
    {
        @Override
        public Transform getTransform(Transform dest)
        {
            dest.set(transform);
            return dest;
        }

        @Override
        public void setTransform(Transform t)
        {
            transform.set(t);
        }
    };
    private float speed = 1f;
    private float speedDamping = 1f;
    private boolean active = true;
    private boolean pointerControlled;

    public IMovable getMovable()
    {
        return movable;
    }

    public float getSpeed()
    {
        return speed;
    }

    public void setSpeed(float speed)
    {
        this.speed = speed;
    }

    public float getSpeedDamping()
    {
        return speedDamping;
    }

    public void setSpeedDamping(float speedDamping)
    {
        this.speedDamping = speedDamping;
    }

    public boolean isPointerControlled()
    {
        return pointerControlled;
    }

    public void discardPointerControl(IInput input)
    {
        pointerControlled = false;
    }

    @Override
    public void setActive(boolean active)
    {
        this.active = active;
    }

    public boolean isActive()
    {
        return active;
    }

    /** Moves the eye to the position, keeping the orientation. */
    public void setPosition(Vec3 position)
    {
        Mat4x4 rotation = new Mat4x4(lookAt).setTranslationWorld(0, 0, 0);
        Mat4x4 translation = new Mat4x4().setTranslationWorld(-position.x, -position.y, -position.z);
        Mat4x4.multiply(lookAt, rotation, translation);
    }

    /** Moves with the keys and pointer held; no input is ever held here. */
    public void processInput(SceneView view, IInput input)
    {
    }

    @Override
    public void update(SceneView view, long deltaMillis)
    {
    }

    @Override
    public Mat4x4 getLookAt(Mat4x4 dest)
    {
        dest.set(lookAt);
        return dest;
    }

    @Override
    public void setLookAt(Mat4x4 lookAt)
    {
        this.lookAt.set(lookAt);
    }
}
