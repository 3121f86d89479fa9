/*
 * Runs the level as a game inside the editor through a Game holding one GameScreen, with this
 * object as both its loader and its sandbox. load points the screen's asset managers at the active
 * world's resource loader, has the controller build the level into the screen's scene graph, and
 * wraps that graph in an EditModeScene. update and render set the ParserUtils context around game
 * calls, clear it afterwards and send any Throwable to the project panel's error log. The editing
 * flag, true in simulate mode, turns off the game's buffer clear and camera and lets the editor
 * overlay draw the scene.
 */
package ixledex.editor.gl.level;

import app.AppContext;
import app.Bound;
import app.ModeChangeAction;
import app.ProjectPanels;
import app.ResourceClassLoader;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.EditorSettings;

import com.ixledex.gamekit.Game;
import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.GameScreen;
import com.ixledex.gamekit.IGameSandbox;
import com.ixledex.gamekit.ILoader;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.input.IInput;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGLApi;
import com.ixledex.physics.PhysicWorld;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.renderer.Renderer;
import com.ixledex.scene.Scene;
import com.ixledex.scene.SceneView;

import java.io.IOException;

final class SimulateModeScene implements IGameSandbox, ILoader<GameScreen> {

	@Bound
	private AppContext runtimeContext;

	@Bound
	private BonzaiEditor editor;
	@Bound
	private ProjectPanels errorHandler;

	private final LevelModeController levelController;

	private ResourceClassLoader context;

	private final Game game;
	private final GameScreen gameScreen;

	private boolean editing;
	private EditModeScene editScene;

	public SimulateModeScene(BonzaiEditor editor, LevelModeController levelController) {
		// Injection must come first because runtimeContext is read by game.init below.
		editor.getApplication().inject(this);

		this.levelController = levelController;
		gameScreen = new GameScreen(levelController.getLevel().getName(), this);

		// The screen is registered, the game initialized against the application's scene target,
		// this object set as its sandbox and the screen queued as the next one.
		game = new Game(new GameScreen[] { gameScreen });
		game.init(runtimeContext.getApplication2().getSceneTarget());
		game.setSandbox(this);
		game.setNextScreen(gameScreen);
	}

	public final GameObject getRootObject() {
		// The controller builds the level's game objects under this graph while its mode is
		// simulate or run.
		return gameScreen.getSceneGraph();
	}

	public final PhysicWorld getPhysicWorld() {
		return gameScreen.getPhysic();
	}

	private void initScene(GameScreen screen) {
		GameObject root = gameScreen.getSceneGraph();
		if (root.getNumChilds() != 0) {
			// Already loaded
			return;
		}
		context = editor.getActiveWorld().getResourceLoader();

		ParserUtils.setContext(context);

		// Set context
		applyContext(screen.getAssets());
		applyContext(screen.getUiAssets());

		levelController.buildSceneGraph();

		editScene = new EditModeScene(editor, gameScreen.getSceneGraph());
	}

	private void applyContext(AssetManager assets) {
		if (assets != null) {
			assets.context = context;
		}
	}

	public final void update(SceneView sceneView, IInput input) {
		game.setSceneView(sceneView);

		// The context is set only for the duration of the update and cleared even when the update
		// throws.
		ParserUtils.setContext(context);
		try {
			game.update(input);
		} catch (Throwable e) {
			onException(e);
		} finally {
			ParserUtils.setContext(null);
		}
	}

	public final void render(IGLApi api, RenderOptions options) {
		// The overlay scene is used only while editing; in run mode it stays null.
		EditModeScene editScene = editing ? this.editScene : null;

		if (options == null) {
			GLc glc = api.getGL().getGLc();

			// Save state
			glc.getModelview().push();
			glc.getProjection().push();

			ParserUtils.setContext(context);
			try {
				// While the world is loading in simulate mode the overlay is drawn instead of the
				// game.
				if (editScene != null && editor.getActiveWorld().isLoading()) {
					renderEditOverlay(api, options);
				} else {
					game.render(api);
				}
			} catch (Throwable e) {
				onException(e);
			} finally {
				// Restore state
				glc.getModelview().pop();
				glc.getProjection().pop();

				ParserUtils.setContext(null);
			}
		} else {
			// Render only the edit scene
			if (editScene != null) {
				renderEditOverlay(api, options);
			}
		}
	}

	private void renderEditOverlay(IGLApi api, RenderOptions options) {
		EditorSettings editorModel = editor.getWorldModel();

		// Sorting follows the game screen's own renderer setting.
		editScene.setSortEnabled(gameScreen.isRendererSortPackets());

		editScene.setFrustumFrozen(editorModel.isAxesVisible() == false);

		editScene.updateVisibility(game.getSceneView());

		Renderer renderer = Renderer.get();
		renderer.start(api);
		editScene.render(renderer, options);
		renderer.end();
	}

	@Override
	public final boolean isClearBuffers() {
		// In simulate mode the game neither clears buffers nor uses its camera; in run mode it
		// does both.
		return !editing;
	}

	@Override
	public final boolean isUseCamera() {
		return !editing;
	}

	@Override
	public final void onException(Throwable e) {
		errorHandler.logError(e);
	}

	@Override
	public final void exit() {
		// Switches the editor back to edit mode, then clears the error log.
		new ModeChangeAction(LevelModeController.Mode.edit).run(editor);
		errorHandler.clearLog();
	}

	public final void shutdown() {
		// After exit is requested, one more frame is rendered against the current scene.
		game.requestExit();
		game.render(Scene.current());
	}

	public final ResourceClassLoader getContext() {
		return context;
	}

	private boolean isEditing() {
		return editing;
	}

	public final void setEditing(boolean editing) {
		this.editing = editing;
	}

	private EditModeScene getEditScene() {
		return editScene;
	}

	@Override
	public final void load(GameScreen screen) throws IOException {
		GameObject root = gameScreen.getSceneGraph();
		// A non-empty root means the level is already built; returning keeps buildSceneGraph from
		// throwing on a second load.
		if (root.getNumChilds() != 0) {
			// Already loaded
			return;
		}
		context = editor.getActiveWorld().getResourceLoader();

		// The context is left set here; update and render set and clear it themselves.
		ParserUtils.setContext(context);

		// Set context
		applyContext(screen.getAssets());
		applyContext(screen.getUiAssets());

		levelController.buildSceneGraph();

		// The overlay scene wraps the game screen's root without owning it, so it never
		// synchronizes or destroys those game objects.
		editScene = new EditModeScene(editor, gameScreen.getSceneGraph());
	}

}
