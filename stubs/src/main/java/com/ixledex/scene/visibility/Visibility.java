// Stand-in for the engine's com.ixledex.scene.visibility.Visibility: frustum culling and depth sorting of a
// scene's objects. With no computed frustum planes nothing is culled, and the sort keeps the given order.
package com.ixledex.scene.visibility;

import com.ixledex.model.ModelInstance;
import com.ixledex.visibility.CullTest;
import com.ixledex.visibility.Frustum;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.ICullable;

import java.util.List;

public class Visibility
{
    private final Frustum frustum = new Frustum();
    private int frustumCullingMaxDepth = Integer.MAX_VALUE;

    public Frustum getFrustum()
    {
        return frustum;
    }

    public void setFrustumCullingMaxDepth(int depth)
    {
        frustumCullingMaxDepth = depth;
    }

    public int getFrustumCullingMaxDepth()
    {
        return frustumCullingMaxDepth;
    }

    /** Marks the object visible. */
    public CullTest cull(ICullable object)
    {
        object.setCulled(false);
        return CullTest.Visible;
    }

    /** A bounded object is visible (no frustum planes are computed). */
    public CullTest cull(IBoundable object)
    {
        return CullTest.Visible;
    }

    public CullTest cull(ModelInstance instance)
    {
        return CullTest.Visible;
    }

    /** Sorts front to back (or back to front); without depths the order stays. */
    public <T> void sort(List<T> source, List<T> dest, boolean frontToBack)
    {
        if (source != dest)
        {
            dest.clear();
            dest.addAll(source);
        }
    }

    public void sort(ModelInstance[] instances, boolean frontToBack)
    {
    }

    /** Picks the level of detail by distance to the view; with no view drawn, the most detailed. */
    public void lodLevel(com.ixledex.model.Model model)
    {
        model.setLodLevel(0);
    }
}
