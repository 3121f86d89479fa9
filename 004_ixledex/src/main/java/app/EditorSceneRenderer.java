/*
 * Connects the editor to the engine's scene view. After construction it sets the clear colour and
 * registers for update events. On each render it loads pending GPU assets for the editor and UI
 * asset managers, resets the editor menu on button 2 and sets the projection. On GL context loss
 * it tells asset managers and level controllers to drop their GL state. Disposal helpers defer GL
 * destruction through engine.invokeLater so it runs where a GL context is passed in.
 */
package app;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.EditorEventDispatcher;
import ixledex.editor.Project;
import ixledex.editor.gl.level.LevelModeController;
import ixledex.editor.ui.screen.editor.EditorScreen;

import com.ixledex.io.input.IInput;
import com.ixledex.math.Color4;
import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.scene.ISceneViewRenderable;
import com.ixledex.scene.SceneView;
import com.ixledex.util.Array;

public final class EditorSceneRenderer
    implements EditorEventDispatcher.UpdateListener, ISceneViewRenderable {
  /**
   * Opaque mid-grey, applied once in initBackground.
   */
  private static final Color4 backgroundColor = new Color4(0.3F, 0.3F, 0.3F, 1.0F);

  private final AppContext engine;

  private final BonzaiEditor editor;

  private final ProjectPanels sceneState;

  private final EditorScreen editorScreen;

  private EditorSceneRenderer(AppContext engine, BonzaiEditor editor,
      ProjectPanels sceneState, EditorScreen editorScreen) {
    this.engine = engine;
    this.editor = editor;
    this.sceneState = sceneState;
    this.editorScreen = editorScreen;
  }

  @PostConstruct
  private void initBackground() {
    this.engine.getRenderer().setClearColor(backgroundColor);

    this.editor.getManipulators().addUpdateListener(this);
  }

  @Subscribes(eventType = GlApiCarrier.class)
  public void releaseResources() {
    // World-bound assets and levels are notified only when a world is open; UI assets are notified
    // in every case.
    Project world = this.editor.getActiveWorld();
    if (world != null) {
      AssetRepository repository = world.getAssetRepository();
      AssetManager manager = repository.getAssetManager();

      manager.onContextLost();

      LevelModeController level = this.editor.getLevel();
      if (level != null)
        level.onContextLost();
      LevelModeController controller = this.editor.getCurrentLevel();
      // The current controller is skipped when it is the same object as the level, so no
      // controller receives onContextLost twice.
      if (controller != null && controller != level)
        controller.onContextLost();
    }
    this.engine.getUi().getAssets().onContextLost();
  }

  @Override
  public void render(IGLApi context, SceneView view) {
    // Assets are loaded before input and projection so that resources queued since the last frame
    // exist before the view is used.
    loadAssets(context);

    IInput input = this.engine.getInput();

    if (input.isButtonReleased(2) || input.isButtonClicked(2) > 0)
      this.editorScreen.resetMenu();

    IGL gl = context.getGL();

    view.getView().setProjection(gl);
  }

  private void loadAssets(IGLApi context) {
    loadAssetManager(context, this.editor.getAssets2(), true);
    loadAssetManager(context, this.engine.getUi().getAssets(), false);
  }

  /**
   * A null manager is skipped. Unreferenced shaders are destroyed first, then pending textures and
   * shaders are loaded inside the GL context.
   */
  private void loadAssetManager(IGLApi context, AssetManager manager, boolean exposeShaders) {
    if (manager == null)
      return;

    IGL gl = context.getGL();

    if (manager.shaders.hasUnreferencedShaders())
      manager.shaders.destroyUnreferenced(context);

    if (manager.textures.hasPendingLoading())
      AppContext.loadInGl(context, manager.textures::load);

    if (manager.shaders.hasPendingLoading()) {
      // Taken before loading so that, once loading is done, removing it from the current list
      // leaves only the newly added shaders. Each of those fires one add event, but only for the
      // editor manager (exposeShaders) and only when at least one shader loaded.
      Array<NamedValue<com.ixledex.shader.Shader>> previous = this.editor.getShaders();

      AppContext.loadInGl(context, api -> {
            int minApi = gl.isSupported(GLApiExt.fixedPipeline) ? 1 : -1;

            int count = manager.shaders.load(context, minApi);

            if (exposeShaders && count > 0) {
              Array<NamedValue<com.ixledex.shader.Shader>> current = this.editor.getShaders();

              current.removeAll(previous);

              for (NamedValue<com.ixledex.shader.Shader> shader : current)
                this.editor.getManipulators().fireShaderUpdate(shader, AssetChangeListener.ChangeType.add);
            }
          });
    }
  }

  @Override
  public void onModelUpdate(ModelAsset2 modelAsset, ModelAsset2 previous, AssetChangeListener.ChangeType type) {
    // Only refresh changes are acted on; every other change type is ignored.
    switch (type) {

    case refresh:
      this.editor.getHistory().refreshModel(modelAsset);
      break;
    }
  }

  public void disposeEditor(final Project closingWorld, final ValidCallback<Void> whenDisposed) {
    // Repository, manager and level are captured now, so the deferred task destroys the objects
    // that were current at call time even if the editor switches level before it runs.
    final AssetRepository repository = closingWorld.getAssetRepository();

    final AssetManager manager = repository.getAssetManager();

    final LevelModeController level = this.editor.getLevel();

    this.engine.invokeLater(context -> {
          try {
            EditorSceneRenderer.this.sceneState.destroy(context);

            if (level != null)
              level.destroy(context);

            repository.unloadAll();

            manager.destroy(context);
            manager.destroy(context, true);

            EditorSceneRenderer.this.editorScreen.resetLayers();
          } finally {
            whenDisposed.onValid(null);
          }
        });
  }

  private void destroyModelInstance(ModelInstance instance) {
    this.engine.invokeLater(instance::destroy);
  }

  private void destroyModelInstances(Array<ModelInstance> instances) {
    // An empty list schedules no task at all.
    if (instances.isEmpty())
      return;
    this.engine.invokeLater(context -> {
          for (ModelInstance modelInstance : instances) modelInstance.destroy(context);
        });
  }

  private void destroyInstanceNow(IGLApi context, ModelInstance instance) {
    instance.destroy(context);
  }

  private void destroyModel(Model model) {
    this.engine.invokeLater(model::destroy);
  }
}
