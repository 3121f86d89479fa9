/*
 * Holds one level and switches it between editing and running as a game, keeping each SceneNode's
 * game object in step with the active scene. In edit mode the game objects hang under an
 * EditModeScene root; in simulate and run mode they hang under the SimulateModeScene's game screen
 * root, and getRootObject, getPhysicWorld and getGameScene pick by the current mode. setMode tears
 * down and rebuilds these scenes, buildSceneGraph creates game objects for every node and then
 * applies components, and the node methods keep parents and game objects aligned after edits. The
 * render methods delegate to whichever scene the mode selects.
 */
package ixledex.editor.gl.level;

import app.SceneGraph;
import app.SceneNode;
import app.AppContext;
import app.Bound;
import app.LevelTreeUtil;
import app.ResourceClassLoader;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.EditorEventDispatcher;
import ixledex.editor.EditorSettings;
import ixledex.editor.gl.level.component.ComponentFieldUtil;
import ixledex.editor.ui.screen.editor.EditorScreen;

import com.ixledex.gamekit.GameObject;
import com.ixledex.math.Transform;
import com.ixledex.model.ModelInstance;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.physics.PhysicWorld;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.renderer.Renderer;
import com.ixledex.scene.SceneView;
import com.ixledex.util.Trees;

import java.util.function.Predicate;

/**
 * Active {@link SceneGraph} with editor mode handling.
 *
 */
public final class LevelModeController implements IDestroyable {

	public enum Mode {
		/**
		 * Editing the level.
		 */
		edit,
		/**
		 * Running the game with the editor's own rendering of the scene.
		 */
		simulate,
		/**
		 * Running the game with its own rendering.
		 */
		run
	}

	@Bound
	private AppContext runtimeContext;

	@Bound
	private BonzaiEditor editor;
	@Bound
	private EditorScreen editorScreen;

	private Mode mode;

	private final SceneGraph level;
	private EditModeScene editScene;
	private SimulateModeScene simulateScene;

	public LevelModeController(BonzaiEditor editor, SceneGraph level) {
		// Injection runs first so the bound fields are set before any mode is chosen.
		editor.getApplication().inject(this);
		this.level = level;
	}

	public final void switchToEdit() {
		setMode(null, Mode.edit);
	}

	public final SceneGraph getLevel() {
		return level;
	}

	public final void removeNode(SceneNode remove) {
		level.removeNode(remove);
	}

	public final void replaceNode(SceneNode oldChild, SceneNode newChild) {
		// The level's addChild is passed both nodes, then every node of newChild's subtree is
		// attached to its parent's game object.
		level.addChild(oldChild, newChild);
		for (SceneNode remove : Trees.list(newChild)) {
			attachNode(remove);
		}
	}
	
	public final void reparentNode(SceneNode node, SceneNode newParent) {
		level.setParent(node, newParent);
		attachNode(node);
	}

	public final void attachNode(SceneNode remove) {
		// A node's game object goes under its parent node's game object, or under the current
		// mode's scene root when the node has no parent.
		SceneNode parent = remove.getParentNode();
		if (parent != null) {
			parent.getGameObject().addChild(remove.getGameObject());
		} else {
			getRootObject().addChild(remove.getGameObject());
		}
	}

	private boolean isEditorActive() {
		// True when this controller is either of the editor's two level references.
		if (editor.getLevel() != this && editor.getCurrentLevel() != this) {
			return false;
		}
		return true;
	}

	public final boolean isLevelEmpty() {
		if (level.getNodeCount() == 0) {
			return true;
		}
		return false;
	}

	public final void setMode(IGLApi api, Mode mode) {
		Mode previous = this.mode;
		// Setting the current mode again does nothing.
		if (previous == mode) {
			return;
		}
		this.mode = mode;
		switch (mode) {
		case edit:
			// Edit mode always starts from scratch: both scenes and every node's game object are
			// torn down before a new EditModeScene is built.
			destroy(api);

			runtimeContext.getCursorController().resetCursor();

			editScene = new EditModeScene(editor);
			buildSceneGraph();
			break;
		case simulate:
		case run:
			// Between simulate and run the same SimulateModeScene is kept; only leaving edit
			// destroys the edit state.
			if (previous == Mode.edit) {
				destroy(api);
			}

			if (simulateScene == null) {
				simulateScene = new SimulateModeScene(editor, this);
			}
			// Only simulate turns on editing, so run mode renders purely through the game.
			simulateScene.setEditing(mode == Mode.simulate);
			break;
		}
		if (isEditorActive()) {
			editor.getWorldModel().setPivotVisible(false);
			// With no api, as from switchToEdit, the state change event is not fired.
			if (api != null) {
				editor.getManipulators().fireProjectStateChanged(EditorEventDispatcher.ProjectState.LevelMode);
			}
		}
	}

	public final Mode getMode() {
		return mode;
	}

	private GameObject getRootObject() {
		switch (mode) {
		case edit:
			return editScene.getRootObject();
		case simulate:
		case run:
			return simulateScene.getRootObject();
		default:
			throw new IllegalStateException();
		}
	}

	public final PhysicWorld getPhysicWorld() {
		switch (mode) {
		case edit:
			return editScene.getPhysicWorld();
		case simulate:
		case run:
			return simulateScene.getPhysicWorld();
		default:
			throw new IllegalStateException();
		}
	}

	final void buildSceneGraph() {
		GameObject rootObject = getRootObject();
		// The root must be empty; building twice onto the same root throws.
		if (rootObject.getNumChilds() > 0) {
			throw new IllegalStateException();
		}

		// Create game objects
		for (SceneNode root : level.getRoots()) {
			prepareNodeTree(root);
		}
		// Apply components
		ResourceClassLoader context = getGameScene();
		for (SceneNode root : level.getRoots()) {
			LevelTreeUtil.applyComponents(editor, root, context);
		}

		// Scene graph changed
		if (isEditorActive()) {
			editor.getManipulators().fireProjectStateChanged(EditorEventDispatcher.ProjectState.LevelSceneGraph);
		}
	}

	public final ResourceClassLoader getGameScene() {
		// Null in edit mode; in simulate and run it is the simulate scene's context, which stays
		// null until that scene has loaded.
		ResourceClassLoader scene = null;
		switch (mode) {
		case edit:
			break;
		case simulate:
		case run:
			scene = simulateScene.getContext();
			break;
		}
		return scene;
	}

	private void prepareNodeTree(SceneNode node) {
		// Each node in the subtree drops its old game object, gets a new one and is attached to
		// its parent's.
		for (SceneNode tree : Trees.list(node)) {
			tree.releaseGameObject();
			tree.createGameObject();
			attachNode(tree);
		}
	}

	public final void refreshNode(SceneNode node) {
		prepareNodeTree(node);
		LevelTreeUtil.applyComponents(editor, node, getGameScene());
	}

	public final void resetNode(SceneNode node, boolean transform) {
		GameObject go = node.getGameObject();
		if (go == null) {
			return;
		}

		// The existing game object is reused: after destroyNow it takes the node's active flag, is
		// made visible and optionally gets the node's local transform, then components are applied
		// and it is reattached.
		go.destroyNow();
		go.setNodeActive(node.isActive());
		go.setNodeVisible(true);
		if (transform) {
			Transform local = new Transform();
			node.copyLocalTransform(local);

			go.setTransform(local);
		}

		// Apply components
		LevelTreeUtil.applyComponents(editor, node, getGameScene());

		attachNode(node);
	}

	public final boolean isValidName(String name) {
		// Example: "" and "a/b" and "a\b" are rejected, "door" is accepted.
		if (name == null || name.length() == 0) {
			return false;
		}
		if (name.contains("/") || name.contains("\\")) {
			return false;
		}
		return true;
	}

	public final void renderScene(IGLApi api, SceneView view) {
		EditorSettings editorModel = editor.getWorldModel();

		Renderer renderer = Renderer.get();
		switch (mode) {
		case edit:
			// The frustum freezes whenever axes are hidden in the editor settings.
			editScene.setFrustumFrozen(editorModel.isAxesVisible() == false);

			editScene.updateVisibility(view);

			renderer.start(api);
			editScene.render(renderer, null);
			renderer.end();
			break;
		case simulate:
		case run:
			simulateScene.update(view, runtimeContext.getInput());
			simulateScene.render(api, null);
			break;
		}
	}

	public final void renderWithOptions(IGLApi api, RenderOptions options) {
		Renderer renderer = Renderer.get();
		// Run mode is not handled here, so nothing is drawn with options then.
		switch (mode) {
		case edit:
			renderer.start(api);
			editScene.render(renderer, options);
			renderer.end();
			break;
		case simulate:
			simulateScene.render(api, options);
			break;
		}
	}

	public final void onContextLost() {
		// The cast picks the overload that takes a predicate; null is passed as the predicate.
		for (SceneNode node : level.getNodes((Predicate<SceneNode>) null)) {
			ModelInstance instance = node.getModelInstance();
			if (instance != null) {
				instance.onContextLost();
			}
		}
	}

	@Override
	public final void destroy(IGLApi api) {
		if (editScene != null) {
			editScene.destroy(api);
			editScene = null;
		}
		if (simulateScene != null) {
			simulateScene.shutdown();
			simulateScene = null;
		}
		// Destroy game objects
		for (SceneNode root : level.getRoots()) {
			destroyNodeTree(root);
		}
	}

	public static void destroyNodeTree(SceneNode node) {
		// Nodes with a game object have its components destroyed and get a fresh, unattached one;
		// nodes without one are skipped.
		for (SceneNode remove : Trees.list(node)) {
			GameObject go = remove.getGameObject();
			if (go != null) {
				ComponentFieldUtil.destroyGameObject(go);
				remove.releaseGameObject();
				remove.createGameObject();
			}
		}
	}

}
