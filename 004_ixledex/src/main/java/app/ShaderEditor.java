/*
 * Module that ties together the shader editor's UI, scene manager, material state and renderer,
 * all given to a private constructor. Each render call first syncs panel visibility, then sets up
 * GL on the renderer. The widget and menu both come from the UI. Save and load events each build a
 * new handler that runs against this editor, and a GlApiHolder event destroys the UI with the GL
 * API it carries.
 */
package app;

import com.ixledex.opengl.IGLApi;
import com.ixledex.scene.SceneView;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.Widget;

@ModuleInfo(info = @Description(title = "Bonzai Engine Shader Editor - studio-site.example - Alex Martin\n\n"
        + "Powered by Bonzai Engine: studio-site.example\n"
        + "and third parties:\n"
        + " LWJGL lwjgl.org\n"
        + " nifty-gui nifty-gui.lessvoid.com",
        description = "http://studio-site.example/?viewer", icon = "contact@studio-site.example"))
public class ShaderEditor implements Module {

    private static String NAME = "Shader Editor";
    private static String TITLE = "Bonzai Engine Shader Editor";
    private static String DESCRIPTION = "Bonzai Engine Shader Editor - studio-site.example - Alex Martin";
    private static String TITLE_FORMAT = "%s - Bonzai Engine Shader Editor";

    private final AppContext project;
    private final SceneMaterial materialState;
    private final ixledex.shader.ui.ShaderEditor ui;
    private final SceneManager sceneLoader;
    private final Renderer2 renderer;

    @Override
    public final String getName() {
        return NAME;
    }

    @Override
    public final void render(IGLApi api, SceneView view) {
        this.sceneLoader.syncPanelVisibility();
        this.renderer.initGl(api);
    }

    @Override
    public final Widget createWidget() {
        return ui.getRoot();
    }

    @Override
    public final Menu createMenu() {
        return ui.getMenu();
    }

    @Subscribes(eventType = GlApiHolder.class)
    public void destroy(IGLApi api) {
        ui.destroy(api);
    }

    @Override
    public final boolean isEnabled() {
        return false;
    }

    /**
     * A new SaveEventHandler is built for every event, so no handler state carries over from one
     * save to the next.
     */
    @Subscribes(eventType = TextureProvider.class)
    public void onSaveEvent(TextureProvider textureProvider) {
        new SaveEventHandler(textureProvider).run(this);
    }

    @Subscribes(eventType = AsyncModelProvider.class)
    public void onLoadEvent(AsyncModelProvider asyncModelProvider) {
        new LoadEventHandler(asyncModelProvider).run(this);
    }

    @Override
    public final AppContext getApplication() {
        return project;
    }

    public final SceneMaterial getMaterialState() {
        return materialState;
    }

    public final ixledex.shader.ui.ShaderEditor getUi() {
        return ui;
    }

    public final SceneManager getSceneLoader() {
        return sceneLoader;
    }

    private Renderer2 getRenderer() {
        return renderer;
    }

    private ShaderEditor(AppContext project, SceneMaterial materialState, ixledex.shader.ui.ShaderEditor ui, SceneManager sceneLoader, Renderer2 renderer) {
        this.project = project;
        this.materialState = materialState;
        this.ui = ui;
        this.sceneLoader = sceneLoader;
        this.renderer = renderer;
    }
}
