// Stand-in for the engine's com.ixledex.gamekit.util.IMovable: something with a transform that can be read and set.
package com.ixledex.gamekit.util;

import com.ixledex.math.Transform;

public interface IMovable
{
    /** Copies the transform into dest and returns dest. */
    Transform getTransform(Transform dest);

    void setTransform(Transform transform);
}
