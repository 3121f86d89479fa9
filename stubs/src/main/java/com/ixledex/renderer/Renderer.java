// Stand-in for the engine's com.ixledex.renderer.Renderer: draws models and batches within start/end on the
// current GL context. It keeps the context and render state and draws nothing; a model drawn for picking is
// handed to the picker (see Picker).
package com.ixledex.renderer;

import com.ixledex.material.Material;
import com.ixledex.model.Model;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.Picker;

public class Renderer
{
    private static final ThreadLocal<Renderer> INSTANCE = ThreadLocal.withInitial(Renderer::new);

    private final Batch batch = new Batch();
    private IGLApi currentContext;
    private RenderState renderState = RenderState.RENDERSTATE_DEFAULT;

    /** The renderer of the calling (render) thread. */
    public static Renderer get()
    {
        return INSTANCE.get();
    }

    /** Draws a model on the given context with the options. */
    public static void render(IGLApi api, Model model, RenderOptions options)
    {
        Renderer renderer = get();
        renderer.start(api);
        renderer.render(model, options);
        renderer.end();
    }

    public void start(IGLApi api)
    {
        currentContext = api;
    }

    public void end()
    {
    }

    /** The context given to the last start, or null before any. */
    public IGLApi getCurrentContext()
    {
        return currentContext;
    }

    /** The shared batch to fill for immediate drawing. */
    public Batch getBatch()
    {
        return batch;
    }

    public void setRenderState(RenderState state)
    {
        renderState = state;
    }

    public RenderState getRenderState()
    {
        return renderState;
    }

    public void setDefaultStates()
    {
        renderState = RenderState.RENDERSTATE_DEFAULT;
    }

    /** Nothing is drawn; a model drawn for picking is handed to the picker whose pass runs. */
    public void render(Model model, RenderOptions options)
    {
        if (options != null && options.isPicking() && currentContext != null) Picker.drawn(currentContext.getGL().getGLc(), model);
    }

    public void render(Batch batch, RenderOptions options, Material material, int passes)
    {
    }
}
