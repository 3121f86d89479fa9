/*
 * Builds the editor module and routes every project query through the currently open project. The
 * constructor receives the collaborators, and a post-construct step then sets up worker threads
 * and asset libraries. After that the host calls render each frame. activeWorld is the state most
 * methods share: each lookup or listing method returns null or an empty result while no project is
 * open. The level methods lazily create a LevelModeController for the project's first scene and
 * swap it on the GL thread.
 */
package ixledex.editor;

import app.AppContext;
import app.Description;
import app.EditorSceneRenderer;
import app.Module;
import app.ModuleInfo;
import app.PostConstruct;
import app.RetargetInfo;
import app.ScreenStack;
import app.MaterialAsset2;
import app.MaterialPlatformAsset;
import app.ModelAsset2;
import app.MotionFromStream;
import app.BaseMotionAsset;
import app.RetargetedMotionAsset;
import app.TextureAsset;
import app.NamedValue;
import app.SceneNode;
import app.SceneGraph;

import ixledex.editor.gl.level.LevelModeController;
import ixledex.editor.gl.versioning.history.SaveGuard;
import ixledex.editor.ui.PlaceholderSprites;
import ixledex.editor.ui.EditorLayout;
import ixledex.editor.ui.screen.editor.EditorScreen;
import ixledex.viewer.UiText;

import com.ixledex.IxleDex;
import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.math.MathFunc;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.model.asset.MaterialLibrary;
import com.ixledex.model.asset.ModelLibrary;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.scene.SceneView;
import com.ixledex.shader.Shader;
import com.ixledex.shader.ShaderGenerator;
import com.ixledex.shader.ShaderGeneratorConfig;
import com.ixledex.shader.ShaderList;
import com.ixledex.spline.Spline;
import com.ixledex.threading.WorkerDispatcher;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.Widget;
import com.ixledex.util.Array;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

/**
 * Editor module: holds the open project and the current selection.
 */
@ModuleInfo(dependencies = {EditorText.class, UiText.class},
        requiredFiles = {"ixledex.editor.WorldEditor", "ixledex.viewer.ModelViewer"},
        info = @Description(
                title = BonzaiEditor.TITLE_LONG + "\n\n" + BonzaiEditor.POWERED_BY_TEXT + "\n" + BonzaiEditor.THIRD_PARTIES_TEXT,
                description = "http://studio.example/?editor",
                icon = "contact@studio.example"))
public class BonzaiEditor implements Module {

	private final static String EDITOR_NAME = "Editor";

	private final static String APP_TITLE = "Bonzai Engine Editor";
	// Takes two string arguments, which are placed in front of the application title.
	private final static String TITLE_FORMAT = "%s [%s] - " + APP_TITLE;
	final static String TITLE_LONG = APP_TITLE + " - studio.example - Alex Martin";
	final static String POWERED_BY_TEXT = "Powered by Bonzai Engine: studio.example";
	final static String THIRD_PARTIES_TEXT = "and third parties:\n" +
			" LWJGL lwjgl.org\n" +
			" JOGL jogamp.org\n" +
			" nifty-gui nifty-gui.lessvoid.com" +
			"\n jgit jgit.org";

	private static final String HACD_CREDIT = "HACD, Hierarchical Approximate Convex Decomposition\n" +
			"Copyright (c) 2011 Sam Rivera (sam.rivera@mail.example)";

	private static final String VHACD_CREDIT = "VHACD, Volumetric Hierarchical Approximate Convex Decomposition\n" +
			"Copyright (c) 2011 Sam Rivera (sam.rivera@mail.example)";

	private static String SPLINE_ID_PREFIX = "spline-1";

	private static String ANIMGRAPH_ID_PREFIX = "animgraph-1";

	private static String MATERIALGRAPH_ID_PREFIX = "materialgraph-1";

	private static String MATERIAL_ID_PREFIX = "material-1";

	private static String RETARGETINFO_ID_PREFIX = "retargetinfo-1";

	private static String GAMEOBJECT_ID_PREFIX = "gameObject-1";

	private static String SUBGAMEOBJECT_ID_PREFIX = "subGameObject-1";

	/**
	 * Added here by Dependency injection.
	 */
	private final AppContext context;

	/**
	 * Added here by Dependency injection.
	 */
	private final EditorSceneRenderer renderer;

	/**
	 * Added here by Dependency injection.
	 */
	private final ScreenStack updater;

	/**
	 * Added here by Dependency injection.
	 */
	private final EditorScreen editorScreen;

	/**
	 * Added here by Dependency injection.
	 */
	private final EditorLayout toolbar;

	/**
	 * Added here by Dependency injection.
	 */
	private final PlaceholderSprites dialogs;

	/**
	 * Added here by Dependency injection.
	 */
	private final ProjectActions history;

	/**
	 * Added here by Dependency injection.
	 */
	private final EditorEventDispatcher manipulators;

	/**
	 * Added here by Dependency injection.
	 */
	private final ProjectLoader popups;

	/**
	 * Added here by Dependency injection.
	 */
	private final ProjectSaver tools;

	/**
	 * Added here by Dependency injection.
	 */
	private final ProjectConverter tabs;

	/**
	 * Added here by Dependency injection.
	 */
	private final SettingsSync viewState;

	/**
	 * Currently open project.
	 */
	private Project activeWorld;

	/**
	 * Current selected object.
	 */
	private Object selection;

	// Returns the fixed module name rather than anything taken from the open project.
	@Override
	public final String getName() {
		return BonzaiEditor.EDITOR_NAME;
	}


	// Runs once the injected fields are set, because it uses context and manipulators.
	@PostConstruct
	private void setupWorkers() {
		// no of multithreaded asset loading threads
		int threads = MathFunc.clamp(Runtime.getRuntime().availableProcessors(), 2, 6);

		// force multithreaded asset loading
		IxleDex.get().setWorker(new WorkerDispatcher(threads));
		// The internal worker gets its own dispatcher of the same size rather than sharing the
		// first one.
		IxleDex.get().setInternalWorker(new WorkerDispatcher(threads));
		AssetManager assets = context.getUi().getAssets();
		// Fresh model, material and shader libraries replace whatever the UI asset manager held
		// before.
		assets.models = new ModelLibrary();
		assets.materials = new MaterialLibrary();
		assets.shaders = new ShaderList();
		assets.setReadTextureAsync(true);

		ShaderGenerator shaderGen = new ShaderGenerator(new ShaderGeneratorConfig());
		assets.setShaderGenerator(shaderGen);
		// Runs last, after the asset manager is fully set up.
		manipulators.resendState();
	}

	@Override
	public final void render(IGLApi gl, SceneView view) {
		// The scene is drawn first, then the UI state is refreshed, then the screen stack is
		// advanced.
		renderer.render(gl, view);
		viewState.refreshUi();
		updater.update();
	}

	@Override
	public final Widget createWidget() {
		return toolbar.getPanel();
	}

	@Override
	public final Menu createMenu() {
		return toolbar.getEditorMenu();
	}

	@Override
	public final boolean isEnabled() {
		// If the top screen does not close, the save-and-close prompt is shown instead; the method
		// returns true either way.
		if (!updater.tryCloseTop()) {
			history.promptSaveAndClose();
		}
		return true;
	}

	final void setActiveWorld(Project world) {
		// Passing the same project again does nothing.
		if (this.activeWorld != world) {
			// activeWorld is cleared before resendState, so code reached from that call sees no
			// open project; the new project is set only afterwards.
			this.activeWorld = null;
			this.manipulators.resendState();
			this.activeWorld = world;
		}
	}

	public final AssetManager getAssets2() {
		// The field is read once into a local, so the null check and the lookup see the same
		// project.
		Project world = this.activeWorld;
		if (world == null)
			return null;
		return world.getWorldModel().getAssetManager();
	}

	public final EditorSettings getWorldModel() {
		if (this.activeWorld != null)
			return this.activeWorld.getEditorSettings();
		return null;
	}

	public final UserProfile getWorldSettings() {
		if (this.activeWorld != null)
			return this.activeWorld.getUserProfile();
		return null;
	}

	// Always triggers a refresh, because setSelection lets null through even when the selection is
	// already null.
	public final void clearSelection() {
		setSelection(null);
	}

	public final void setSelection(Object selection) {
		// A new object is stored and refreshed; setting the same non-null object again is ignored.
		if (this.selection != selection || selection == null) {
			this.selection = selection;
			refreshSelection();
		}
	}

	// Does nothing while no project is open.
	private void refreshSelection() {
		Project world = this.activeWorld;
		if (world == null)
			return;

		world.getSelectionManager().refresh();
		world.getWorldModel().refreshAll();
	}

	public final SaveGuard newHistoryHandle() {
		return new SaveGuard(this);
	}

	// Synchronized, so concurrent calls cannot both replace local.levelScene; it returns early
	// when no project is open.
	public final synchronized void setLevel(SceneGraph scene) {
		EditorSettings local = this.getWorldModel();
		if (local == null)
			return;

		LevelModeController old = local.levelScene;
		// When no controller exists, the comparison is against null, so setLevel(null) with no
		// level is a no-op.
		if (scene == (old == null ? null : old.getLevel()))
			return;

		// The old controller is destroyed on the GL thread, after the new one has already replaced
		// it here.
		if (old != null)
			this.context.runInGl(old::destroy);

		LevelModeController level = scene == null ? null : new LevelModeController(this, scene);
		this.editorScreen.setLevel(level);
		local.levelScene = level;
		// Only a non-null controller is switched to edit mode; listeners are notified even when
		// the level is cleared.
		if (level != null)
			level.switchToEdit();

		this.activeWorld.getEventDispatcher()
				.fireProjectStateChanged(EditorEventDispatcher.ProjectState.Level);
	}

	// Creates the level lazily: if none is set and the project is not busy, the first scene
	// becomes the level. For example, scenes [A, B] give setLevel(A), while no scenes leave it
	// null.
	public final LevelModeController getLevel() {
		Project world = this.activeWorld;
		EditorSettings config = this.getWorldModel();
		if (config == null)
			return null;

		if (config.levelScene == null) {
			if (!world.isBusy()) {
				SceneGraph[] entries = getEntries();
				if (entries.length > 0) {
					setLevel(entries[0]);
				}
			}
		}
		return config.levelScene;
	}

	// Delegates to the history object's getOrCreateLevel; this differs from this class's own
	// getOrCreateLevel alias.
	public final LevelModeController getViewLevel() {
		return this.history.getOrCreateLevel();
	}

	// An overlay level from the editor screen takes priority over the project level.
	public final LevelModeController getCurrentLevel() {
		final LevelModeController overlay = this.editorScreen.getOverlayLevel();
		if (overlay != null)
			return overlay;
		return getLevel();
	}

	// Looks up the model by its ID through the string overload.
	public final ModelAsset2 findModel(AsyncModel model) {
		if (model == null)
			return null;
		return findModel(model.getID());
	}

	public final ModelAsset2 findModel(String hash) {
		if (hash == null)
			return null;

		if (this.activeWorld != null)
			return this.activeWorld.getWorldModel().findModel(hash);

		return null;
	}

	// Returns a new list each time, sorted by natural order, and empty while no project is open.
	public final Array<ModelAsset2> getModels() {
		Array<ModelAsset2> result = new Array<>();

		if (this.activeWorld != null) {
			result.addElements(this.activeWorld.getWorldModel().getModels());
			Collections.sort(result);
		}
		return result;
	}

	public final Array<TextureAsset> getShaderAssets() {
		Array<TextureAsset> result = new Array<>();
		if (this.activeWorld != null) {
			result.addElements(this.activeWorld.getWorldModel().getTextureAssets());
			Collections.sort(result);
		}
		return result;
	}

	public final TextureAsset findShaderAsset(String name) {
		if (name == null)
			return null;
		if (this.activeWorld != null)
			return this.activeWorld.getWorldModel().findTexture(name);
		return null;
	}

	public final BaseMotionAsset findSpline(String path) {
		if (path == null)
			return null;
		if (this.activeWorld != null)
			return this.activeWorld.getWorldModel().findMotion(path);
		return null;
	}

	// Returns the project's material found for the id, or null when there is no project or no
	// match.
	public final MaterialPlatformAsset findGameObject(String id) {
		MaterialPlatformAsset object = null;
		if (this.activeWorld != null && (object = this.activeWorld.getWorldModel().findMaterial(id)) != null)
			return object;
		return null;
	}

	// MotionFromStream entries are always included, RetargetedMotionAsset entries only when flag
	// is true, and other motion types never.
	public final Array<BaseMotionAsset> getSplineItems(boolean flag) {
		Array<BaseMotionAsset> result = new Array<>();

		if (this.activeWorld != null) {
			for (BaseMotionAsset spline : this.activeWorld.getWorldModel().getMotions()) {
				if (spline instanceof MotionFromStream) {
					result.add(spline);
				} else if (flag && spline instanceof RetargetedMotionAsset) {
					result.add(spline);
				}
			}
			Collections.sort(result);
		}
		return result;
	}

	// The model must be non-null whenever a project is open; the result holds its motions (called
	// with false) plus its users, sorted together.
	public final Array<BaseMotionAsset> getSplinesOf(ModelAsset2 model) {
		Array<BaseMotionAsset> result = new Array<>();

		if (this.activeWorld != null) {
			result.addAll(model.getMotions(false));
			result.addAll(model.getUsers());
			Collections.sort(result);
		}

		return result;
	}

	// Each shader is paired with its own name, so sorting orders the result by the NamedValue
	// ordering.
	public final Array<NamedValue<Shader>> getShaders() {
		Array<NamedValue<Shader>> result = new Array<>();

		AssetManager assets = getAssets2();
		if (assets != null && assets.shaders != null) {
			for (Shader shader : assets.shaders) {
				result.add(new NamedValue<>(shader.getName(), shader));
			}

			Collections.sort(result);
		}

		return result;
	}

	// Pairs the requested path with the found info; gives null when there is no project or no
	// match.
	public final NamedValue<RetargetInfo> findRetargetInfo(String path) {
		if (this.activeWorld != null) {
			RetargetInfo result = this.activeWorld.getWorldModel().findRetargetInfo(path);
			if (result != null) {
				return new NamedValue<>(path, result);
			}
		}
		return null;
	}

	public final Array<NamedValue<Spline>> getSplines() {
		Array<NamedValue<Spline>> result = new Array<>();
		if (this.activeWorld != null) {
			addNamedEntries(result, this.activeWorld.getWorldModel().getSplines());
		}
		return result;
	}

	// Despite the name, this lists the project's retarget infos as name/value pairs.
	public final Array<NamedValue<RetargetInfo>> getTextures() {
		Array<NamedValue<RetargetInfo>> result = new Array<>();
		if (this.activeWorld != null) {
			addNamedEntries(result, this.activeWorld.getWorldModel().getRetargetInfos());
		}
		return result;
	}

	public final Array<NamedValue<AnimGraph>> getAnimGraphs() {
		Array<NamedValue<AnimGraph>> result = new Array<>();
		if (this.activeWorld != null) {
			addNamedEntries(result, this.activeWorld.getWorldModel().getAnimGraphs());
		}
		return result;
	}

	// Note the crossing: getMaterials reads getMaterialGraphs, and getMaterialGraphs reads
	// getMaterials.
	public final Array<MaterialAsset2> getMaterials() {
		Array<MaterialAsset2> result = new Array<>();
		if (this.activeWorld != null) {
			result.addElements(this.activeWorld.getWorldModel().getMaterialGraphs());
			Collections.sort(result);
		}
		return result;
	}

	public final Array<MaterialPlatformAsset> getMaterialGraphs() {
		Array<MaterialPlatformAsset> result = new Array<>();
		if (this.activeWorld != null) {
			result.addElements(this.activeWorld.getWorldModel().getMaterials());
			Collections.sort(result);
		}
		return result;
	}

	// Appends one NamedValue per map entry and then sorts the whole list, including anything
	// already in it.
	private static <T> void addNamedEntries(Array<NamedValue<T>> result, Iterable<Map.Entry<String, T>> entries) {
		for (Map.Entry<String, T> entry : entries) {
			result.add(new NamedValue<>(entry.getKey(), entry.getValue()));
		}
		Collections.sort(result);
	}

	public final Array<SceneNode> getAssetItems() {
		Array<SceneNode> result = new Array<>();
		if (this.activeWorld != null) {
			// The project's node array is wrapped as a list before being appended and sorted.
			result.addAll(Arrays.asList(this.activeWorld.getWorldModel().getAssetNodes()));
			Collections.sort(result);
		}
		return result;
	}

	private SceneNode findAsset(String path) {
		if (this.activeWorld != null) {
			return this.activeWorld.getWorldModel().findNode(path);
		}
		return null;
	}

	// With no project open this gives a zero-length array, so callers such as getLevel can check
	// length safely.
	public final SceneGraph[] getEntries() {
		SceneGraph[] scenes = new SceneGraph[0];
		if (this.activeWorld != null)
			scenes = this.activeWorld.getWorldModel().getScenes();
		return scenes;
	}

	// Destruction is deferred to the GL thread through the context, matching how setLevel disposes
	// of old levels.
	public final void destroyLater(IDestroyable object) {
		this.context.runInGl(object::destroy);
	}

	@Override
	public final AppContext getApplication() {
		return this.context;
	}

	private EditorSceneRenderer getRenderer() {
		return this.renderer;
	}

	private ScreenStack getUpdater() {
		return this.updater;
	}

	public final EditorScreen getEditorScreen() {
		return this.editorScreen;
	}

	private EditorLayout getToolbar() {
		return this.toolbar;
	}

	public final PlaceholderSprites getDialogs() {
		return this.dialogs;
	}

	public final ProjectActions getHistory() {
		return this.history;
	}

	public final EditorEventDispatcher getManipulators() {
		return this.manipulators;
	}

	public final ProjectLoader getPopups() {
		return this.popups;
	}

	public final ProjectSaver getTools() {
		return this.tools;
	}

	public final ProjectConverter getTabs() {
		return this.tabs;
	}

	private SettingsSync getViewState() {
		return this.viewState;
	}

	public final Project getActiveWorld() {
		return this.activeWorld;
	}

	// The names other classes use for the members above.

	/** Injects the fields of a project part (its @Bound fields) and registers it with the editor. */
	public final AppContext getInjector() {
		return this.context;
	}

	public final EditorEventDispatcher getEventDispatcher() {
		return this.manipulators;
	}

	public final EditorEventDispatcher getChangeListener() {
		return this.manipulators;
	}

	public final AssetManager getEditorAssets() {
		return getAssets2();
	}

	// The bank jobs call it: the overlay level that edits the selected bank object.
	public final LevelModeController getOrCreateLevel() {
		return getCurrentLevel();
	}

	public final LevelModeController getLevelMode() {
		return getLevel();
	}

	public final Project getProject() {
		return this.activeWorld;
	}

	public final EditorSettings getGraphEditors() {
		return getWorldModel();
	}

	/** Starts an edit of the project (SaveGuard.begin). */
	public final void beginEdit() {
		newHistoryHandle().begin();
	}

	private Object getSelection() {
		return this.selection;
	}

	private BonzaiEditor(AppContext context, EditorSceneRenderer renderer, ScreenStack updater, EditorScreen editorScreen, EditorLayout toolbar, PlaceholderSprites dialogs, ProjectActions history, EditorEventDispatcher manipulators, ProjectLoader popups, ProjectSaver tools, ProjectConverter tabs, SettingsSync viewState) {
		this.context = context;
		this.renderer = renderer;
		this.updater = updater;
		this.editorScreen = editorScreen;
		this.toolbar = toolbar;
		this.dialogs = dialogs;
		this.history = history;
		this.manipulators = manipulators;
		this.popups = popups;
		this.tools = tools;
		this.tabs = tabs;
		this.viewState = viewState;
	}
}
