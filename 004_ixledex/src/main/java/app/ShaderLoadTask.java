/*
 * GL action that sets one key-value entry on the current material's shader, then destroys
 * unreferenced shaders, loads the surface shader, refreshes uniforms, and writes a status report
 * to the editor's log. It reaches the material, UI and scene manager through the ShaderEditor
 * passed to perform.
 */
package app;

import com.ixledex.material.IMaterial;
import com.ixledex.material.ISurface;
import com.ixledex.opengl.IGLApi;
import com.ixledex.shader.Shader;

public final class ShaderLoadTask extends GlAction {

    private final String shaderKey;
    private final String shaderValue;

    @Override
    protected final void perform(IGLApi api, ContextAware owned) {
        ShaderEditor editor = (ShaderEditor) owned;
        compileShader(api, editor);
    }

    private void compileShader(IGLApi api, ShaderEditor editor) {

        // get states
        SceneMaterial materialState = editor.getMaterialState();
        ixledex.shader.ui.ShaderEditor ui = editor.getUi();
        SceneManager sceneLoader = editor.getSceneLoader();

        // get shader
        IMaterial material = materialState.getMaterial();
        // A material must be set. After SceneMaterial.release, getMaterial returns null and this
        // line throws.
        ISurface surface = material.getSurface(null);
        surface.getShader().set(shaderKey, shaderValue);
        surface.getShader().getAssets().shaders.destroyUnreferenced(api);

        // get shader
        Shader shader = surface.getSurfaceShader(null, -1, -1);

        // compile
        boolean deferred = shader.load(api);
        sceneLoader.refreshUniforms();

        appendStatus(ui, deferred, shader.getLoadError());
    }

    private void appendStatus(ixledex.shader.ui.ShaderEditor ui, boolean deferred, String loadError) {
        StringBuilder report = new StringBuilder();
        // The report is an OK or KO line, followed by the load error on its own line when there is
        // one, for example the KO text, a newline, the error and a newline.
        if (deferred) {
            report.append(Strings.shaderCompileOk);
            report.append("\n");
        } else {
            report.append(Strings.shaderCompileKo);
            report.append("\n");
        }
        if (loadError != null) {
            report.append(loadError);
            report.append("\n");
        }
        ui.getLog().appends(report.toString());
    }

    public ShaderLoadTask(String key, String value) {
        shaderKey = key;
        shaderValue = value;
    }
}
