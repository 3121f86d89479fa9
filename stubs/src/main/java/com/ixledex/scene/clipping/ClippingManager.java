// Stand-in for the engine's com.ixledex.scene.clipping.ClippingManager: the user clip planes applied to a scene.
package com.ixledex.scene.clipping;

import com.ixledex.math.Plane;
import com.ixledex.util.Array;
import com.ixledex.visibility.ICullable;

public class ClippingManager
{
    private final Array<Plane> planes = new Array<>();

    /** Replaces the clip planes; null clears them. */
    public void setClippingPlanes(Array<Plane> planes)
    {
        this.planes.clear();
        if (planes != null) this.planes.addAll(planes);
    }

    public Array<Plane> getClippingPlanes()
    {
        return planes;
    }

    /** The clip planes that apply to the object: all of them. */
    public Array<Plane> clip(ICullable object)
    {
        return new Array<>(planes);
    }
}
