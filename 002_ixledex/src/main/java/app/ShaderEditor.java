/*
 * ShaderEditor links the shader editor panel to the scene's current material. refresh reads the
 * material, asset manager and lights from sceneSource and hands them to the panel's preview, map
 * list, light editor, shader text fields and uniform panel. The fields and the compile control are
 * enabled only while a material exists. bindListeners wires compile, import and export. Import and
 * export act on the vertex or pixel text depending on which tab is selected. The nested callbacks
 * write imported text back into the matching field.
 */
package app;

import ixledex.shader.ui.ShaderMenu;
import ixledex.tool.ui.importer.Importer;

import com.ixledex.light.Lights;
import com.ixledex.material.IMaterial;
import com.ixledex.material.ISurface;
import com.ixledex.material.MaterialShader;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.shader.Shader;

public final class ShaderEditor {
    private final App glContext;
    private final Window window;
    final ixledex.shader.ui.ShaderEditor panel;
    private final SceneSource sceneSource;

    public final void bindListeners() {
        // Compile button
        this.panel.getCompileLabel().addActionListener(event -> this.compile());

        // menu
        ShaderMenu menu = this.panel.getMenu();
        menu.getCompil().addActionListener(event -> this.compile());
        menu.getMenu_export().addActionListener(event -> this.exportShader());
        menu.getMenu_import().addActionListener(event -> this.importShader());
    }

    public final void refresh() {
        IMaterial material = this.sceneSource.getMaterial();
        AssetManager assetManager = this.sceneSource.getAssetManager();
        // Each lookup is guarded, so a null material gives a null surface, shader and
        // materialShader instead of throwing.
        ISurface surface = material == null ? null : material.getSurface(null);
        // Uses the same arguments as updateUniforms, so both methods read the same shader state.
        Shader shader = surface == null ? null : surface.getSurfaceShader(null, -1, -1);
        MaterialShader materialShader = surface == null ? null : surface.getShader();
        boolean hasMaterial = material != null;
        Lights lights = this.sceneSource.getLights();
        this.panel.getPreviewArea().init(this.glContext, material, lights);
        this.panel.getMapList().init(this.glContext, hasMaterial ? surface.getMapList() : null, assetManager);
        this.panel.getLightEditor().init(this.glContext, lights);
        // Setting null clears a field when there is no material or the surface has no
        // MaterialShader.
        this.panel.getVertexShaderField().setText(hasMaterial && materialShader != null ? materialShader.getVertex() : null);
        this.panel.getPixelShaderField().setText(hasMaterial && materialShader != null ? materialShader.getFragment() : null);
        this.panel.getUniformPanel().syncUniforms(shader != null ? shader.getState() : null);
        // With no material, both fields and the compile control are disabled, so nothing can be
        // edited or compiled.
        this.panel.getVertexShaderField().setEnabled(hasMaterial);
        this.panel.getPixelShaderField().setEnabled(hasMaterial);
        this.panel.getCompileLabel().setEnabled(hasMaterial);
        this.updateUniforms();
        this.updateTitle(material);
    }

    /**
     * Reads the material again from sceneSource instead of using the last refresh. This resyncs
     * the uniform panel without reinitialising the rest of the panel.
     */
    public final void updateUniforms() {
        IMaterial material = this.sceneSource.getMaterial();
        ISurface surface = material == null ? null : material.getSurface(null);
        Shader shader = surface != null ? surface.getSurfaceShader(null, -1, -1) : null;
        this.panel.getUniformPanel().syncUniforms(shader == null ? null : shader.getState());
    }

    private void updateTitle(IMaterial material) {
        // Shows a fixed default title with no material; otherwise the material name comes first,
        // so a material named "Stone" gives "Stone - " followed by the editor title.
        String title = material == null
            ? "Bonzai Engine Shader Editor - shader-tools.example - Alex Sample"
            : String.format("%s - Bonzai Engine Shader Editor", material.getName());
        this.window.getFrame().getWindow().setTitle(title);
    }

    public final void updateVisibility() {
        Importer importer = this.panel.getImporter();
        // The importer component is shown only when isAvailable reports true, and hidden
        // otherwise.
        boolean available = importer.isAvailable();
        importer.getComponent().setVisible(available);
    }

    private void compile() {
        // Both fields are compiled together, whichever tab is selected.
        new ShaderCompiler(this.panel.getVertexShaderText(), this.panel.getPixelShaderText()).run(this.window);
    }

    private void importShader() {
        // The selected tab picks both the import kind and the callback, so the loaded text lands
        // in the field that was in view.
        if (this.panel.isVertexTabSelected()) {
            new VertexImport(new VertexTextCallback(this)).importFile(this.window);
        } else {
            new PixelImport(new PixelTextCallback(this)).importFile(this.window);
        }
    }

    private void exportShader() {
        // Only the selected tab's text is exported.
        if (this.panel.isVertexTabSelected()) {
            new VertexExport(this.panel.getVertexShaderText()).export(this.window);
        } else {
            new PixelExport(this.panel.getPixelShaderText()).export(this.window);
        }
    }

    private ShaderEditor(App glContext, Window window, ixledex.shader.ui.ShaderEditor panel, SceneSource sceneSource) {
        this.glContext = glContext;
        this.window = window;
        this.panel = panel;
        this.sceneSource = sceneSource;
    }

    /**
     * ValidCallback is used raw here, so onValid receives an Object. The import must pass a
     * String, or the cast throws ClassCastException.
     */
    private static final class VertexTextCallback implements ValidCallback {
        private ShaderEditor editor;

        VertexTextCallback(ShaderEditor editor) {
            this.editor = editor;
        }

        private void setVertexText(String text) {
            this.editor.panel.getVertexShaderField().setText(text);
        }

        @Override
        public final void onValid(Object value) {
            String text = (String) value;
            this.editor.panel.getVertexShaderField().setText(text);
        }
    }

    /**
     * Same as VertexTextCallback, but it fills the pixel shader field; the value must also be a
     * String.
     */
    private static final class PixelTextCallback implements ValidCallback {
        private ShaderEditor editor;

        PixelTextCallback(ShaderEditor editor) {
            this.editor = editor;
        }

        private void setPixelText(String text) {
            this.editor.panel.getPixelShaderField().setText(text);
        }

        @Override
        public final void onValid(Object value) {
            String text = (String) value;
            this.editor.panel.getPixelShaderField().setText(text);
        }
    }
}
