/*
 * Holds the material, asset manager and lights that the shader editor's preview shows, plus a
 * ready flag. setMaterial swaps materials, releases the previous one only when a different one
 * replaces it, and asks the scene manager to refresh the UI. An EmptyModule event clears the
 * material through release.
 */
package app;

import com.ixledex.light.Light;
import com.ixledex.light.Lights;
import com.ixledex.material.IMaterial;
import com.ixledex.material.ISurface;
import com.ixledex.material.MaterialShader;
import com.ixledex.model.asset.AssetManager;

public final class SceneMaterial {

    private final ShaderEditor editor;
    private final SceneManager sceneManager;
    private boolean ready;
    private IMaterial material;
    private AssetManager assets;
    private Lights<Light> lights;

    @PostConstruct
    private void initLights() { 
        lights = Lights.create(4);
        // keep only the first light enabled
        for (int i = 1; i < lights.getNumLights(); i++) {
            lights.getLight(i).setEnabled(false);
        }
    }

    public final void setMaterial(AssetManager assets, IMaterial material) {
        // Passing the current material again releases nothing, so its assets stay referenced.
        if (this.material != null && this.material != material) {
            releaseMaterial(this.material);
        }
        this.material = material;
        this.assets = assets;
        sceneManager.refreshUi();
    }

    private void releaseMaterial(IMaterial material) {

        // release shader
        ISurface surface = material.getSurface(null);
        // The shader's assets are unreferenced only when its count is 0 or below. The shader is
        // detached from the surface in every case, and then the material's own assets are
        // unreferenced.
        MaterialShader materialShader = surface.getShader();
        if (materialShader != null) {
            if (materialShader.getRefCount() <= 0) {
                materialShader.unreferenceAssets();
            }
        }
        surface.setShader(null);

        // release assets
        material.unreferenceAssets();
    }

    @Subscribes(eventType = EmptyModule.class)
    public final void release() {
        // Passing null for both clears the state; any current material is released first.
        setMaterial(null, null);
    }

    private ShaderEditor getEditor() { return editor; }
    private SceneManager getSceneManager() { return sceneManager; }
    public final Lights<Light> getLights() { return lights; }
    private boolean isReady() { return ready; }
    public final IMaterial getMaterial() { return material; }
    public final AssetManager getAssets() { return assets; }

    private SceneMaterial(ShaderEditor editor, SceneManager sceneManager) {
        this.editor = editor;
        this.sceneManager = sceneManager;
    }

    public final void setLights(Lights<Light> lights) {
        this.lights = lights;
    }

    /** Whether the preview's light is relative to the model (true) or to the camera (LightSetupCommand). */
    public final void setLightsEnabled(boolean relToModel) {
        editor.getUi().getPreviewArea().setLightRelToModel(relToModel);
    }

    public final void setReady(boolean ready) {
        this.ready = ready;
    }
}
