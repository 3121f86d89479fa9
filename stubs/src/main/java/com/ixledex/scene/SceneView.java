// Stand-in for the engine's com.ixledex.scene.SceneView: a view (viewport, projection, modelview) with the
// renderable drawn in it and the pickers run over it.
package com.ixledex.scene;

import com.ixledex.camera.Projection;
import com.ixledex.camera.View;
import com.ixledex.camera.Viewport;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.Picker;

import java.util.ArrayList;
import java.util.List;

public class SceneView
{
    private final View view;
    private ISceneViewRenderable renderable;
    private final List<Picker> pickers = new ArrayList<>();
    private final List<Object> selectedNodes = new ArrayList<>();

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

    /** Draws the renderable into this view. */
    public void render(IGLApi api)
    {
        if (renderable != null) renderable.render(api, this);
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

    /** Drops pending picking requests; the stand-in queues none. */
    public void resetPicking()
    {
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
