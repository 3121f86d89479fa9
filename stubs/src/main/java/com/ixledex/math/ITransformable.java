// Stand-in for the engine's com.ixledex.math.ITransformable: an object with a transform.
package com.ixledex.math;

public interface ITransformable
{
    Transform getTransform(Transform out);

    void setTransform(Transform transform);
}
