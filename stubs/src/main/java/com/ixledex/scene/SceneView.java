// Stand-in for the engine's com.ixledex.scene.SceneView: a view (viewport, projection, modelview) with the
// renderable drawn in it and the pickers run over it: a pointer event requested for picking is handed to every
// picker once the renderable is drawn.
package com.ixledex.scene;

import com.ixledex.camera.Projection;
import com.ixledex.camera.View;
import com.ixledex.camera.Viewport;
import com.ixledex.opengl.IGLApi;
import com.ixledex.math.Area;
import com.ixledex.opengl.helper.Picker;
import com.ixledex.opengl.helper.PickingEvent;

import java.util.ArrayList;
import java.util.List;

public class SceneView
{
    private final View view;
    private ISceneViewRenderable renderable;
    private final List<Picker> pickers = new ArrayList<>();
    private final List<Object> selectedNodes = new ArrayList<>();
    private final List<Object[]> pendingPicks = new ArrayList<>();

    public SceneView()
    {
        this(null, null, null);
    }

    /** Null arguments stand for a new viewport, a new projection, no renderable. */
    public SceneView(Viewport viewport, Projection projection, ISceneViewRenderable renderable)
    {
        view = new View(viewport, projection);
        this.renderable = renderable;
    }

    public View getView()
    {
        return view;
    }

    public Viewport getViewport()
    {
        return view.viewport;
    }

    public Projection getProjection()
    {
        return view.projection;
    }

    public View.ModelView getModelview()
    {
        return view.modelview;
    }

    public ISceneViewRenderable getRenderable()
    {
        return renderable;
    }

    public void setRenderable(ISceneViewRenderable renderable)
    {
        this.renderable = renderable;
    }

    /** Draws the renderable into this view, then runs the pickers over the pointer events requested since. */
    public void render(IGLApi api)
    {
        if (renderable != null) renderable.render(api, this);
        List<Object[]> picks = new ArrayList<>(pendingPicks);
        pendingPicks.clear();
        for (Object[] pick : picks)
            for (Picker picker : new ArrayList<>(pickers)) picker.processPicking(api, this, (PickingEvent) pick[0], (Area) pick[1]);
    }

    /** A pointer event over the view (area in pixels, y down from the viewport's top) to pick at the next render. */
    public void requestPicking(PickingEvent event, Area area)
    {
        pendingPicks.add(new Object[] {event, new Area(area)});
    }

    public void addPicker(Picker picker)
    {
        pickers.add(picker);
    }

    public void removePicker(Picker picker)
    {
        pickers.remove(picker);
    }

    public void removePickers()
    {
        pickers.clear();
    }

    public List<Picker> getPickers()
    {
        return pickers;
    }

    /** Drops pending picking requests. */
    public void resetPicking()
    {
        pendingPicks.clear();
    }

    public void selectNodes(List<?> nodes)
    {
        selectedNodes.clear();
        selectedNodes.addAll(nodes);
    }

    public List<Object> getSelectedNodes()
    {
        return selectedNodes;
    }
}
