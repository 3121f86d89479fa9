/*
 * Connects the shader editor's widgets to the material held by SceneMaterial. bindListeners wires
 * compile, export and import; export and import act on the vertex or the pixel shader depending on
 * which one is selected. Import results come back through VertexTextCallback or
 * FragmentTextCallback, which write into shaderUi. refreshUi fills the preview, map list, lights,
 * shader text and uniforms from the current material, enables editing only when a material exists,
 * and sets the window title.
 */
package app;

import ixledex.shader.ui.ShaderEditor;
import ixledex.shader.ui.ShaderMenu;
import ixledex.tool.ui.importer.ModelImportPanel;

import com.ixledex.light.Lights;
import com.ixledex.material.IMaterial;
import com.ixledex.material.ISurface;
import com.ixledex.material.MaterialShader;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.shader.Shader;

public final class SceneManager {
    private final AppContext toolApp;
    private final app.ShaderEditor window;
    final ShaderEditor shaderUi;
    private final SceneMaterial provider;

    public final void bindListeners() {
        // Clicking the compile label and choosing the Compile menu item both run the same compile
        // step.
        shaderUi.getCompileLabel().addActionListener(event -> this.compile());

        ShaderMenu menu;
        (menu = shaderUi.getMenu()).getCompil().addActionListener(event -> this.compile());
        menu.getMenu_export().addActionListener(event -> {
            SceneManager self = this;
            if (self.shaderUi.isVertexShaderSelected()) {
                new ShaderExporter(self.shaderUi.getVertexShaderSource()).exportVertex(self.window);
                return;
            }

            new ShaderExportAction(self.shaderUi.getPixelShaderSource()).export(self.window);
        });
        menu.getMenu_import().addActionListener(event -> {
            SceneManager self = this;
            if (self.shaderUi.isVertexShaderSelected()) {
                new ShaderVertexImportCommand(new VertexTextCallback(self)).importVertex(self.window);
                return;
            }

            new ShaderFragmentImportCommand(new FragmentTextCallback(self)).importFragment(self.window);
        });
    }

    public final void refreshUi() {
        IMaterial material = provider.getMaterial();
        AssetManager manager = provider.getAssets();
        ISurface surface;
        // Each link may be null: no material gives no surface, and no surface gives no shader, so
        // the later fields fall back to null.
        Shader shader = (surface = material == null ? null : material.getSurface(null)) == null ? null
                : surface.getSurfaceShader(null, -1, -1);
        MaterialShader shader1 = surface == null ? null : surface.getShader();
        // z depends only on the material being present. Together with the shader it decides the
        // field contents, and alone it decides whether editing and compiling are enabled.
        boolean z = material != null;
        Lights lights = provider.getLights();
        shaderUi.getPreviewArea().init(toolApp, material, lights);
        shaderUi.getMapList().init(toolApp, z ? surface.getMapList() : null, manager);
        shaderUi.getLightEditor().init(toolApp, lights);
        // The text fields are empty when there is no material or the surface has no
        // MaterialShader.
        shaderUi.getVertexShaderField().setText(z && shader1 != null ? shader1.getVertex() : null);
        shaderUi.getPixelShaderField().setText(z && shader1 != null ? shader1.getFragment() : null);
        shaderUi.getUniformPanel().syncUniforms(shader != null ? shader.getState() : null);
        shaderUi.getVertexShaderField().setEnabled(z);
        shaderUi.getPixelShaderField().setEnabled(z);
        shaderUi.getCompileLabel().setEnabled(z);
        refreshUniforms();
        IMaterial material1 = material;
        SceneManager self = this;
        // With a material, the title is its name followed by the editor name; without one, a fixed
        // default title is used.
        String s = material1 == null ? "Bonzai Engine Shader Editor - engine.example - Sam Carter"
                : String.format("%s - Bonzai Engine Shader Editor", material1.getName());
        self.window.getApplication().getApplication2().setTitle(s);
    }

    public final void refreshUniforms() {
        IMaterial material;
        ISurface surface;
        // Recomputes the shader from the current material on each call, so uniforms follow a
        // material change without a full refresh.
        Shader shader = (surface = (material = provider.getMaterial()) == null ? null : material.getSurface(null)) != null
                ? surface.getSurfaceShader(null, -1, -1) : null;
        shaderUi.getUniformPanel().syncUniforms(shader == null ? null : shader.getState());
    }

    private void updateTitle(IMaterial material) {
        String s = material == null ? "Bonzai Engine Shader Editor - engine.example - Sam Carter"
                : String.format("%s - Bonzai Engine Shader Editor", material.getName());
        window.getApplication().getApplication2().setTitle(s);
    }

    public final void syncPanelVisibility() {
        ModelImportPanel importer;
        // The import panel is shown only while the importer has a callback waiting for a result.
        boolean visible = (importer = shaderUi.getImporter()).hasCallback();
        importer.getPanel().setVisible(visible);
    }

    private void compile() {
        // Compiles both current sources together, whichever of the two is selected.
        new ShaderLoadTask(shaderUi.getVertexShaderSource(), shaderUi.getPixelShaderSource()).run(window);
    }

    /**
     * Same vertex or fragment choice as the import menu listener.
     */
    private void startImport() {
        if (shaderUi.isVertexShaderSelected()) {
            new ShaderVertexImportCommand(new VertexTextCallback(this)).importVertex(window);
            return;
        }

        new ShaderFragmentImportCommand(new FragmentTextCallback(this)).importFragment(window);
    }

    /**
     * Same vertex or fragment choice as the export menu listener.
     */
    private void startExport() {
        if (shaderUi.isVertexShaderSelected()) {
            new ShaderExporter(shaderUi.getVertexShaderSource()).exportVertex(window);
            return;
        }

        new ShaderExportAction(shaderUi.getPixelShaderSource()).export(window);
    }

    private SceneManager(AppContext toolApp, app.ShaderEditor window, ShaderEditor shaderUi, SceneMaterial provider) {
        this.toolApp = toolApp;
        this.window = window;
        this.shaderUi = shaderUi;
        this.provider = provider;
    }
}
