package ixledex.editor.gl.level;

import app.PathTree;
import app.SceneGraph;
import app.SceneNode;

import ixledex.editor.EditorText;

import com.ixledex.util.Tree;

import java.util.function.Predicate;

/**
 * Tree model of the level's scene nodes for the editor; the root holds the level's roots, filtered
 * by the current predicate.
 */
final class GameObjectTreeModel extends PathTree {

	private SceneGraph level;
	private Predicate<SceneNode> filter;

	public GameObjectTreeModel() {
		super(EditorText.gameObjects);
	}

	public final void setLevel(SceneGraph level, Predicate<SceneNode> filter) {
		this.level = level;
		this.filter = filter;
		createTree();
	}

	/**
	 * Clears the tree even when no level is set, so an unset level shows an empty tree.
	 */
	@Override
	public synchronized final Tree<Object> createTree() {
		root.removeChilds();
		if (level != null) {
			refreshTree();
		}
		return root;
	}

	public final SceneGraph getLevel() {
		return level;
	}

	public synchronized final Tree<Object> refreshTree() {
		Tree<Object> root = this.root;

		root.removeChilds();
		if (level != null) {
			level.buildTree(root, filter);
		}
		return root;
	}

	/**
	 * Replaces the children of node's existing tree entry with a freshly built subtree; null when
	 * the node has no entry yet. A null subtree leaves the entry with no children.
	 */
	public synchronized final Tree<Object> getNodeTree(SceneNode node) {
		Tree<Object> inserted = findNode(node);
		if (inserted == null) return null;
		Tree<Object> tree = (Tree) SceneGraph.buildSubtree(node, filter);

		inserted.removeChilds();
		if (tree != null) {
			// addChild takes each child out of the new subtree, so its children are walked from a copy.
			for (Tree<Object> child : tree.getChilds().clone()) {
				inserted.addChild(child);
			}
		}
		return inserted;
	}

	final Tree<Object> getRootTree() {
		return root;
	}

	private boolean isRootTree(Tree<Object> path) {
		return path == root;
	}

	/**
	 * Identity equality, except that strings compare by value.
	 */
	@Override
	protected final boolean matches(Object a, Object b) {
		if (a == b) {
			return true;
		}
		if (a instanceof String) {
			return a.equals(b);
		}
		return false;
	}

}
