/*
 * Draws the light components of game objects in the level view as an attachable extension,
 * registering itself as a component view through the hub on attach and unregistering on detach.
 * render draws nothing itself; it stores the renderer and the current modelview stack for the
 * inner filter. The filter then draws each object's lights with the shared LightRenderer. reset
 * clears what render stored, and destroy frees the GL data of the render data given to the
 * renderer at construction.
 */
package app;

import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.component.ILightComponent;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.renderer.LightRenderer;
import com.ixledex.renderer.Renderer;
import com.ixledex.util.Array;

import java.util.function.Predicate;

import ixledex.editor.gl.level.ComponentView;

public final class LightLayer implements AttachableComponent, ComponentView<ILightComponent> {

    private EditorHub hub;
    private final LightComponentPredicate lights = new LightComponentPredicate();
    private final LightRenderer lightRenderer;
    private final LightRenderer.LightRenderData renderData;
    private Renderer renderer;

    public LightLayer() {
        renderData = new LightRenderer.LightRenderData();
        lightRenderer = new LightRenderer();
        lightRenderer.setRenderData(renderData);
    }

    @Override
    public final boolean isAttached() {
        // Being attached means holding a hub, which detach sets back to null.
        return hub != null;
    }

    @Override
    public final void attach(EditorHub hub) {
        this.hub = hub;
        hub.registerLevel(this);
    }

    @Override
    public final void detach() {
        // The hub is still needed to unregister, so it is cleared only afterwards.
        // ComponentRegistry checks isAttached before calling detach, so the hub is never null
        // here.
        hub.unregisterLevel(this);
        hub = null;
    }

    @Override
    public final boolean isEnabled() {
        return true;
    }

    @Override
    public final void render(Renderer renderer) {
        this.renderer = renderer;
        lights.modelview = renderer.getCurrentContext().getGL().getGLc().getModelview();
    }

    @Override
    public final void reset() {
        renderer = null;
        lights.modelview = null;
    }

    @Override
    public final void destroy(IGLApi gl) {
        renderData.destroy(gl);
    }

    private LightComponentPredicate getPredicate() {
        return lights;
    }

    @Override
    public final Predicate getGameObjectFilter() {
        return lights;
    }

    private final class LightComponentPredicate extends ComponentPredicate<ILightComponent> {

        private LightLayer owner;
        MatrixStack modelview;

        public LightComponentPredicate() {
            super(ILightComponent.class);
            this.owner = LightLayer.this;
        }

        @Override
        protected final void drawComponents(GameObject object, Array<ILightComponent> components) {
            // objects that are not ready yet get their transform applied around the draw calls
            boolean transformObject = !object.isReady();
            // Readiness is read once, so applyTransform and popTransform stay paired even if the
            // object becomes ready during the draw calls.
            if (transformObject) applyTransform(object);
            for (ILightComponent component : components) {
                // owner.renderer is the one stored by the last render call and is null after
                // reset, so drawing relies on render having run first.
                owner.lightRenderer.render(owner.renderer, component);
            }
            if (transformObject) popTransform();
        }

        @Override
        public final MatrixStack getMatrixStack() {
            return modelview;
        }
    }
}
