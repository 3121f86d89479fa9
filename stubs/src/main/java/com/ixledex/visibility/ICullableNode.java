// Stand-in for the engine's com.ixledex.visibility.ICullableNode: a cullable with its own visibility and matrix.
package com.ixledex.visibility;

import com.ixledex.math.Mat4x4;

public interface ICullableNode extends ICullable
{
    boolean isVisible();

    boolean isCulled();

    /** Writes the node's matrix into dest and returns dest. */
    Mat4x4 getMatrix(Mat4x4 dest);
}
