// Stand-in for the engine's com.ixledex.opengl.helper.Pickable: what a Picker asks to draw and to report hits to.
package com.ixledex.opengl.helper;

import com.ixledex.math.Area;
import com.ixledex.opengl.IGLApi;
import com.ixledex.scene.SceneView;

import java.util.Set;

public interface Pickable
{
    boolean pickEvent(IGLApi api, PickingEvent event, Area area);

    void renderObjects(IGLApi api, SceneView view, Picker picker);

    void processPicked(IGLApi api, PickingEvent event, Area area, Object picked, Set<Object> pickedSet);

    void pickMissed(IGLApi api, PickingEvent event, Area area);
}
