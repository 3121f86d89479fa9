/*
 * Gives extensions read-only access to the lighting state of the editor's world model. Each call
 * goes through editor.getWorldModel() again, so results follow world changes and nothing is cached
 * here.
 */
package app;

import ixledex.editor.BonzaiEditor;

import com.ixledex.light.Light;
import com.ixledex.light.Lights;
import com.ixledex.renderer.RenderOptions;

public final class LightSettings {

    @Bound
    private BonzaiEditor editor;
    @Bound
    private AppContext appContext;

    public LightSettings(BonzaiEditor editor) {
        editor.getInjector().inject(this);
    }

    private RenderOptions getRenderOptions() {
        return editor.getWorldModel().getRenderOptions();
    }

    public final Lights<Light> getLights() {
        return editor.getWorldModel().getLights();
    }

    public final boolean isLightingEnabled() {
        // The world model stores an unlit flag, and lighting counts as enabled when that flag is
        // false.
        return !editor.getWorldModel().isUnlit();
    }

    /**
     * Collision shapes are drawn together with the bounding volumes.
     */
    public final boolean isCollisionsVisible() {
        return getRenderOptions().isDrawBoundingVolume();
    }

}
