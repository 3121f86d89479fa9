/*
 * Starts the ShaderEditor module through the application context. In the start callback it first
 * applies the viewer's lights and snap-to-grid setting to the editor, then creates a material from
 * the given shader and the given material's main surface.
 */
package app;

import ixledex.viewer.ModelViewer;
import ixledex.viewer.ViewerSettings;
import com.ixledex.material.IMaterial;
import com.ixledex.material.MaterialShader;
import com.ixledex.model.Model;

public final class MaterialPreviewCommand implements Action {

    private final com.ixledex.material.MaterialShader materialShader;
    private final IMaterial material;
    private final boolean forceRefresh;

    public final void applyMaterialPreview(ModelViewer app) {
        // Settings and model are read now, before the module starts, and are captured by the
        // callback.
        AppContext holder = app.getApplication();
        ViewerSettings settings = app.getOptions();
        Model selectedModel = app.getModel();

        holder.startModuleWith(ShaderEditor.class, shaderEditor -> {
            new LightSetupCommand(settings.getLights(), settings.isSnapToGrid())
                    .apply(shaderEditor);

            // A missing model or material is passed on as a null argument rather than causing an
            // exception here.
            new MaterialCreateCommand(
                    selectedModel != null ? selectedModel.assets : null,
                    materialShader,
                    material == null ? null : material.getSurface(null))
                    .createMaterial(shaderEditor);
        }, forceRefresh);
    }

    public MaterialPreviewCommand(
            MaterialShader materialShader,
            IMaterial material,
            boolean forceRefresh
    ) {
        this.materialShader = materialShader;
        this.material = material;
        this.forceRefresh = forceRefresh;
    }

    @Override
    public final void run(ContextAware app) {
        applyMaterialPreview((ModelViewer) app);
    }
}
