/*
 * Tree widget that shows a level's scene nodes through a GameObjectTreeModel. It can rebuild
 * itself for a level and filter, select nodes and scroll them into view, and refresh single
 * subtrees after edits. The static select opens a second instance as a modal single-selection
 * picker.
 */
package ixledex.editor.gl.level;

import app.SceneGraph;
import app.SceneNode;
import app.ValidCallback;

import ixledex.editor.BonzaiEditor;
import ixledex.tool.plugin.ui.popup.MessageBox;

import com.ixledex.ui.widget.ScrollPane;
import com.ixledex.ui.widget.TreeListener;
import com.ixledex.ui.widget.TreeWidget;
import com.ixledex.util.Array;
import com.ixledex.util.Tree;

import java.util.function.Predicate;

public class LevelTree extends TreeWidget<Object> {
    private final GameObjectTreeModel treeModel = new GameObjectTreeModel();
    private ScrollPane scrollPane;

    public static void select(BonzaiEditor editor, SceneGraph level, SceneNode selectedObject, Predicate<SceneNode> filter, ValidCallback<SceneNode> callback) {
        // Find node instance and select.
        SceneNode[] holder = new SceneNode[1];
        // A one-element array serves as a mutable cell shared by the two lambdas; it starts with
        // selectedObject, so confirming without touching the tree still returns that node.
        holder[0] = selectedObject;

        LevelTree tree = new LevelTree();
        tree.setSingleSelection(true);
        tree.init(editor, level, filter);
        tree.select(tree.findNode(selectedObject), true);

        MessageBox.show(editor.getApplication(), tree, MessageBox.Buttons.OkCancel, 
            (dialog, result) -> {
                // Yes passes the last selected node, which may be null, to onValid; any other
                // result calls onInvalid.
                switch (result) {
                    case Yes: {
                        callback.onValid(holder[0]);
                        break;
                    }
                    default: {
                        callback.onInvalid();
                        break;
                    }
                }
                
                return true;
            }, null).setValid(true);

        tree.addTreeListener(new TreeListener<Object>() {
            @Override
            public void onSelectionChanged() {
                Array<Tree<Object>> nodes = tree.getSelection();
                SceneNode selObj = null;
                // Selecting a row that is not a scene node, or clearing the selection, stores
                // null.
                if (!nodes.isEmpty()) {
                    Object obj = nodes.get(0).get();
                    if (obj instanceof SceneNode) {
                        selObj = (SceneNode) obj;
                    }
                }
                holder[0] = selObj;
            }
        });
    }

    public LevelTree() {
        setRootVisible(true);
        set(treeModel.getRootTree());
    }

    /**
     * Updates with the given level.
     */
    public final void init(BonzaiEditor editor, SceneGraph level, Predicate<SceneNode> filter) {
        // The model must hold the level and filter before createTree builds the rows from them.
        treeModel.setLevel(level, filter);

        // Complete refresh.
        update(treeModel.createTree());
        setExpanded(0, true);
        setExpanded(0, true);
        setExpanded(1, false);
    }

    final void setScrollPane(ScrollPane scrollPane) {
        this.scrollPane = scrollPane;
    }

    public SceneGraph getLevelAsset() {
        // Returns the level last set by init, which may be null.
        return treeModel.getLevel();
    }

    /**
     * Selects the given game object, if already displayed.
     */
    public final void selectGameObject(SceneNode gameObject) {
        Tree<Object> nodeTree = treeModel.findNode(gameObject);
        // Nodes the model does not list are ignored, and scrolling happens only after
        // setScrollPane has supplied a pane.
        if (nodeTree != null) {
            select(nodeTree, true);
            if (scrollPane != null) {
                scrollPane.ensureVisible(findNode(root, nodeTree));
            }
        }
    }

    /**
     * Selects the given game objects, if already displayed.
     */
    public final void selectGameObjects(Array<SceneNode> gameObjects) {
        Array<Tree<Object>> nodeTrees = new Array<>();
        for (SceneNode gameObject : gameObjects) {
            Tree<Object> nodeTree = treeModel.findNode(gameObject);
            if (nodeTree != null) {
                nodeTrees.add(nodeTree);
            }
        }

        // Select all.
        if (nodeTrees.size() == 1) {
            Tree<Object> nodeTree = nodeTrees.get(0);
            select(nodeTree, true);
            if (scrollPane != null) {
                scrollPane.ensureVisible(findNode(root, nodeTree));
            }
        } else if (!nodeTrees.isEmpty()) {
            select(nodeTrees, true);
        }
    }

    final void refresh() {
        update(treeModel.refreshTree());
    }

    /**
     * Updates the given game object subtree, or the whole tree if that fails.
     */
    final void refreshGameObject(SceneNode gameObject) {
        // A null node, which LevelsPanel passes for a node without a parent, also leads to a full
        // refresh.
        if (gameObject == null || !update(treeModel.getNodeTree(gameObject))) {
            refresh();
        }
    }
}
