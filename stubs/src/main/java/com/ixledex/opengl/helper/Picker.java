// Stand-in for the engine's com.ixledex.opengl.helper.Picker: colour-id picking. It hands out a distinct colour
// id per picked object; with nothing drawn no pixel is ever read back, so every pick misses.
package com.ixledex.opengl.helper;

import com.ixledex.math.Area;
import com.ixledex.opengl.IGLApi;
import com.ixledex.scene.SceneView;

import java.util.HashMap;

public class Picker
{
    private final Pickable pickable;
    private final HashMap<Object, Integer> ids = new HashMap<>();
    private int pickAccuracy = 1;
    private boolean clearAfterPicking = true;

    public Picker(Pickable pickable)
    {
        this.pickable = pickable;
    }

    public Pickable getPickable()
    {
        return pickable;
    }

    public void setPickAccuracy(int pickAccuracy)
    {
        this.pickAccuracy = pickAccuracy;
    }

    public int getPickAccuracy()
    {
        return pickAccuracy;
    }

    public void setClearAfterPicking(boolean clear)
    {
        clearAfterPicking = clear;
    }

    /** The colour id (opaque RGBA) standing for the object in the picking pass. */
    public int getColorId(Object object)
    {
        return ids.computeIfAbsent(object, o -> ((ids.size() + 1) << 8) | 0xff);
    }

    /** Asks the pickable whether it wants the event, lets it draw, then reports a miss (nothing was drawn). */
    public void processPicking(IGLApi api, SceneView view, PickingEvent event, Area area)
    {
        if (!pickable.pickEvent(api, event, area)) return;
        pickable.renderObjects(api, view, this);
        pickable.pickMissed(api, event, area);
        if (clearAfterPicking) ids.clear();
    }
}
