// Stand-in for the engine's com.ixledex.gamekit.util.PhysicUtil: helpers between models and physics.
package com.ixledex.gamekit.util;

import com.ixledex.model.GeometryData;
import com.ixledex.model.Model;

public final class PhysicUtil
{
    private PhysicUtil()
    {
    }

    /** The meshes of a level of detail merged into one geometry for physics; no merge runs here, so null. */
    public static GeometryData modelToGeometry(Model model, int lod)
    {
        return null;
    }
}
