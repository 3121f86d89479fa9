/*
 * Builds the editor's asset tree. createTree clears the root and, when a world is active, adds one
 * category node per label. It then fills each category with editor assets through addSorted and
 * finally rebuilds the game object category from the scene graph. Category nodes are not cached:
 * every call finds them again with findNode and the last segment of the label. createTree and the
 * add and build methods synchronize on the tree, so a rebuild and a category refill cannot run at
 * the same time.
 */
package ixledex.editor.ui.screen.asset;

import app.NamedValue;
import app.PathTree;
import app.SceneGraph;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.EditorText;

import com.ixledex.util.Array;
import com.ixledex.util.Tree;

final class AssetTree extends PathTree {
	private final BonzaiEditor editor;

	@Override
	public final synchronized Tree<Object> createTree() {
		// Clearing first means repeated calls start from an empty root instead of adding the
		// categories again. With no active world, the root is returned empty.
		root.removeChilds();
		if (editor.getActiveWorld() != null) {
			final boolean createQuietly = Boolean.TRUE;
			final boolean error = Boolean.FALSE;
			final boolean parseAsRawPath = Boolean.FALSE;

			// Categories are added under their full label text, and the add methods below find
			// them by the last segment of that same text. These calls must come first, or every
			// lookup returns null and its category stays empty.
			addValue(root, EditorText.nodeModels.getText(), parseAsRawPath, createQuietly, error);
			addValue(root, EditorText.nodeMotions.getText(), parseAsRawPath, createQuietly, error);
			addValue(root, EditorText.nodeMotionsRetargetInfo.getText(), parseAsRawPath, createQuietly, error);
			addValue(root, EditorText.nodeAnimGraphs.getText(), parseAsRawPath, createQuietly, error);
			addValue(root, EditorText.nodeMaterials.getText(), parseAsRawPath, createQuietly, error);
			addValue(root, EditorText.nodeMaterialGraphs.getText(), parseAsRawPath, createQuietly, error);
			addValue(root, EditorText.nodeTextures.getText(), parseAsRawPath, createQuietly, error);
			addValue(root, EditorText.nodeSplines.getText(), parseAsRawPath, createQuietly, error);
			addValue(root, EditorText.nodeGameObjects.getText(), parseAsRawPath, createQuietly, error);

			addModels();
			addMotions();
			addRetargets();
			addAnimGraphs();
			addMaterials();
			addMaterialGraphs();
			addTextures();
			addSplines();

			buildRetargetTree();
		}
		return root;
	}

	/**
	 * Empties the game object category, builds a temporary tree from the editor's asset items and
	 * copies each top-level child of that tree into the category. Returns null without changes
	 * when the category is missing.
	 */
	final synchronized Tree<Object> buildRetargetTree() {
		Tree<Object> gameObjectsNode = gameObjectNode();
		if (gameObjectsNode != null) {
			gameObjectsNode.removeChilds();
			Tree<Object> retargetRoot = new Tree<>(null);
			SceneGraph.buildTreeFrom(editor.getAssetItems(), retargetRoot, null);
			// Iterates over a copy of the child list, so addNode can change retargetRoot's
			// children without disturbing the loop.
			for (Tree<?> item : new Array<>(retargetRoot.getChilds())) {
				addNode(gameObjectsNode, item, false, false, false);
				addNode(gameObjectsNode, item, true, false, false);
			}
		}
		return gameObjectsNode;
	}

	/**
	 * Looked up on every call, so this returns whatever node currently sits under the label, or
	 * null when createTree has not added it.
	 */
	final Tree<Object> gameObjectNode() {
		String nodeString = lastSegment(EditorText.nodeGameObjects.getText());
		return findNode(nodeString);
	}

	/**
	 * Compares by identity with the freshly found category node. If the category is missing and
	 * the lookup gives null, a null argument also returns true; the other is*Node methods follow
	 * the same rule.
	 */
	public final boolean isGameObjectNode(Tree<Object> node) {
		if (node == gameObjectNode())
			return true;
		return false;
	}

	/**
	 * Fills the model category with the editor's models through addSorted and returns the category
	 * node, or returns null with no changes when the category is absent. The other add methods
	 * follow the same pattern with their own lists.
	 */
	final synchronized Tree<Object> addModels() {
		Tree<Object> modelsNode = modelNode();
		if (modelsNode != null) {
			addSorted(modelsNode, editor.getModels());
		}
		return modelsNode;
	}

	final Tree<Object> modelNode() {
		String nodeString = lastSegment(EditorText.nodeModels.getText());
		return findNode(nodeString);
	}

	public final boolean isModelNode(Tree<Object> node) {
		if (node == modelNode())
			return true;
		return false;
	}

	final synchronized Tree<Object> addMotions() {
		Tree<Object> motionsNode = motionNode();
		if (motionsNode != null) {
			addSorted(motionsNode, editor.getSplineItems(true));
		}
		return motionsNode;
	}

	final Tree<Object> motionNode() {
		String nodeString = lastSegment(EditorText.nodeMotions.getText());
		return findNode(nodeString);
	}

	public final boolean isMotionNode(Tree<Object> node) {
		if (node == motionNode())
			return true;
		return false;
	}

	final synchronized Tree<Object> addTextures() {
		Tree<Object> node = textureNode();
		if (node != null) {
			addSorted(node, editor.getShaderAssets());
		}
		return node;
	}

	final Tree<Object> textureNode() {
		String nodeString = lastSegment(EditorText.nodeTextures.getText());
		return findNode(nodeString);
	}

	public final boolean isTextureNode(Tree<Object> node) {
		if (node == textureNode())
			return true;
		return false;
	}

	final synchronized Tree<Object> addSplines() {
		Tree<Object> node = splineNode();
		if (node != null) {
			addSorted(node, editor.getSplines());
		}
		return node;
	}

	private Tree<Object> splineNode() {
		String nodeString = lastSegment(EditorText.nodeSplines.getText());
		return findNode(nodeString);
	}

	public final boolean isSplineNode(Tree<Object> node) {
		if (node == splineNode())
			return true;
		return false;
	}

	final synchronized Tree<Object> addRetargets() {
		Tree<Object> node = retargetNode();
		if (node != null) {
			addSorted(node, editor.getTextures());
		}
		return node;
	}

	private Tree<Object> retargetNode() {
		String nodeString = lastSegment(EditorText.nodeMotionsRetargetInfo.getText());
		return findNode(nodeString);
	}

	public final boolean isRetargetNode(Tree<Object> node) {
		if (node == retargetNode())
			return true;
		return false;
	}

	final synchronized Tree<Object> addAnimGraphs() {
		Tree<Object> node = animGraphNode();
		if (node != null) {
			addSorted(node, editor.getAnimGraphs());
		}
		return node;
	}

	final Tree<Object> animGraphNode() {
		String nodeString = lastSegment(EditorText.nodeAnimGraphs.getText());
		return findNode(nodeString);
	}

	public final boolean isAnimGraphNode(Tree<Object> node) {
		if (node == animGraphNode())
			return true;
		return false;
	}

	final synchronized Tree<Object> addMaterialGraphs() {
		Tree<Object> node = materialGraphNode();
		if (node != null) {
			addSorted(node, editor.getMaterials());
		}
		return node;
	}

	final Tree<Object> materialGraphNode() {
		String nodeString = lastSegment(EditorText.nodeMaterialGraphs.getText());
		return findNode(nodeString);
	}

	public final boolean isMaterialGraphNode(Tree<Object> node) {
		if (node == materialGraphNode())
			return true;
		return false;
	}

	final synchronized Tree<Object> addMaterials() {
		Tree<Object> node = materialNode();
		if (node != null) {
			addSorted(node, editor.getMaterialGraphs());
		}
		return node;
	}

	final Tree<Object> materialNode() {
		String nodeString = lastSegment(EditorText.nodeMaterials.getText());
		return findNode(nodeString);
	}

	public final boolean isMaterialNode(Tree<Object> node) {
		if (node == materialNode())
			return true;
		return false;
	}

	final synchronized Tree<Object> addShaders() {
		String nodeString = lastSegment(EditorText.nodeShaders.getText());
		Tree<Object> node = findNode(nodeString);
		if (node != null) {
			addSorted(node, editor.getShaders());
		}
		return node;
	}

	private Tree<Object> shaderNode() {
		String nodeString = lastSegment(EditorText.nodeShaders.getText());
		return findNode(nodeString);
	}

	/**
	 * Matches when the component is the node itself, when a String component equals the node, or
	 * when a NamedValue component wraps exactly the node object. For example, a NamedValue whose
	 * value is model M matches node M but not a separate object that is equal to M.
	 */
	@Override
	protected final boolean matches(Object pathComponent, Object node) {
		if (pathComponent == node) {
			return true;
		} else
			// check if node equal/matches given pathComponent,
			if (pathComponent instanceof String) {
			if (pathComponent.equals(node))
				return true;
		} else if (pathComponent instanceof NamedValue) {
			// check if node value (if it is wrapped in NamedValue) matches pathComponent
			// object
			if (((NamedValue<?>) pathComponent).value == node)
				return true;
		}
		return false;
	}

	/**
	 * The editor supplies the world check and every asset list, and createTree uses it without a
	 * null check.
	 */
	public AssetTree(BonzaiEditor editor) {
		super();
		this.editor = editor;
	}

}
