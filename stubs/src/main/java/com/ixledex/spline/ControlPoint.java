// Stand-in for the engine's com.ixledex.spline.ControlPoint: a control point of a spline, a
// transform (its position) and a tangent.
package com.ixledex.spline;

import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.util.IData;

public class ControlPoint implements IData<ControlPoint>
{
    private final Transform transform = new Transform();
    private final Vec3 tangent = new Vec3(0, 0, 1);

    public Transform getTransform()
    {
        return transform;
    }

    public Vec3 getTangent()
    {
        return tangent;
    }

    public void setTangent(Vec3 tangent)
    {
        this.tangent.set(tangent);
    }

    @Override
    public ControlPoint set(ControlPoint other)
    {
        transform.set(other.transform);
        tangent.set(other.tangent);
        return this;
    }

    @Override
    public ControlPoint copy()
    {
        return new ControlPoint().set(this);
    }

    @Override
    public ControlPoint clone()
    {
        return new ControlPoint().set(this);
    }
}
