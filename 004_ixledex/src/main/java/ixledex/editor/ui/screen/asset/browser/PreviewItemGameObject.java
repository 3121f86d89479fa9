/*
 * Renders a game-object scene node as a live preview: a private holder places the node into a
 * fresh scene graph and renders it through a level-mode controller in edit mode. The constructor
 * sets the inherited renderer's volume from that level's bounds, and renderPreview draws the
 * holder's scene into the panel's scene view. The item always reports itself as loaded and never
 * as failed, and destroy frees both the inherited renderer and the holder.
 */
package ixledex.editor.ui.screen.asset.browser;

import app.SceneGraph;
import app.SceneNode;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.EditorText;
import ixledex.editor.gl.level.LevelModeController;
import ixledex.editor.ui.screen.asset.popup.GameObjectBankPopup;

import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.scene.ISceneViewRenderable;
import com.ixledex.scene.SceneView;
import com.ixledex.ui.widget.MenuPopup;
import com.ixledex.visibility.IBoundable;

final class PreviewItemGameObject extends PreviewItemPanel<SceneNode> implements ISceneViewRenderable {

	private final SceneHolder sceneHolder;

	// wraps the game object in its own scene so it can be rendered on its own
	private static final class SceneHolder implements IDestroyable {

		private final LevelModeController renderer;

		/**
		 * A blank node is added under the root with a null parent and then swapped for the asset
		 * node, so the asset ends up as a child of the new scene.
		 */
		public SceneHolder(BonzaiEditor editor, SceneNode snode) {
			SceneGraph scene = new SceneGraph(null);
			SceneNode blank = new SceneNode();
			scene.addChild(null, blank);
			scene.replaceNode(blank, snode);
			renderer = new LevelModeController(editor, scene);
			renderer.switchToEdit();
		}

		public final void render(IGLApi gl, SceneView viewport) {
			renderer.renderScene(gl, viewport);
		}

		@Override
		public final void destroy(IGLApi gl) {
			renderer.destroy(gl);
		}

		public final IBoundable getBounds() {
			return renderer.getLevel();
		}

	}

	public PreviewItemGameObject(BonzaiEditor editor, SceneNode asset, boolean gallery, String showAs) {
		super(editor, asset, gallery, showAs);

		setInfoText(EditorText.gameObject);

		sceneHolder = new SceneHolder(editor, asset);
		// The holder must be built before this line, since the volume comes from its level.
		renderer.setVolume(sceneHolder.getBounds());

		onRebuild();
	}

	@Override
	protected final void registerWidgets() {
		setRenderable(this);
	}

	@Override
	protected final boolean isLoaded() {
		return true;
	}

	@Override
	protected final boolean isFailed() {
		return false;
	}

	@Override
	protected final String getPreviewName(SceneNode asset) {
		return toRelativePath(asset.getName4());
	}

	@Override
	public final void update(long elapsedTimeNs) {
	}

	@Override
	public final void renderPreview(IGLApi gl, SceneView viewport) {
		// Draws with the panel's own getSceneView, not with the viewport argument.
		sceneHolder.render(gl, getSceneView());
	}

	@Override
	public final void destroy(IGLApi gl) {
		renderer.destroy(gl);
		sceneHolder.destroy(gl);
	}

	@Override
	protected final void onRebuild() {
	}

	@SuppressWarnings("unchecked")
	@Override
	protected final MenuPopup createPopup() {
		GameObjectBankPopup popup = new GameObjectBankPopup();
		popup.init(editor, asset);
		popup.setShowPreview(false);
		return popup;
	}
}
