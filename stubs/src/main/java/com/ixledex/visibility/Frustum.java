// Stand-in for the engine's com.ixledex.visibility.Frustum: the six clip planes of a view (left, right, bottom,
// top, near, far). The stand-in keeps the view it was updated with and leaves the planes at their defaults.
package com.ixledex.visibility;

import com.ixledex.camera.View;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Plane;

public class Frustum
{
    private final Plane[] planes = {new Plane(), new Plane(), new Plane(), new Plane(), new Plane(), new Plane()};
    private View view;

    public void update(View view)
    {
        this.view = view;
    }

    /** Writes the modelview matrix of the view into dest and returns dest (identity before any update). */
    public Mat4x4 getView(Mat4x4 dest)
    {
        return view == null ? dest.setIdentity() : dest.set(view.modelview.getMatrix());
    }

    public Plane getPlane(int index)
    {
        return planes[index];
    }
}
