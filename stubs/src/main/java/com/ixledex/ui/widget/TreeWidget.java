// Stand-in for the engine's com.ixledex.ui.widget.TreeWidget: shows a com.ixledex.util.Tree and keeps a selection
// of its nodes; selection changes reach the tree listeners. No node rows are drawn, so row widgets are null.
package com.ixledex.ui.widget;

import com.ixledex.util.Array;
import com.ixledex.util.Tree;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class TreeWidget<T> extends Widget
{
    protected Tree<T> root;
    private final Array<Tree<T>> selection = new Array<>();
    private final Array<TreeListener<T>> treeListeners = new Array<>();
    private final Set<Tree<T>> expanded = new HashSet<>();
    private final Map<Integer, Boolean> expandedRows = new HashMap<>();
    private TreeDataProvider<T> treeDataProvider;
    private boolean rootVisible, singleSelection, expandToSelection;

    /** Shows a new tree; the selection is cleared. */
    public void set(Tree<T> root)
    {
        this.root = root;
        expanded.clear();
        if (!selection.isEmpty())
        {
            selection.clear();
            fireSelectionChanged();
        }
    }

    /** Refreshes the shown tree from the given subtree; false when the subtree is not shown (caller rebuilds). */
    public boolean update(Tree<T> node)
    {
        if (node == null || root == null) return false;
        if (node == root || contains(root, node)) return true;
        return false;
    }

    public void setTreeDataProvider(TreeDataProvider<T> treeDataProvider)
    {
        this.treeDataProvider = treeDataProvider;
    }

    public TreeDataProvider<T> getTreeDataProvider()
    {
        return treeDataProvider;
    }

    public boolean addTreeListener(TreeListener<T> listener)
    {
        return treeListeners.add(listener);
    }

    public boolean removeTreeListener(TreeListener<T> listener)
    {
        return treeListeners.remove(listener);
    }

    protected void fireSelectionChanged()
    {
        for (TreeListener<T> listener : new Array<>(treeListeners)) listener.onSelectionChanged();
        fireChange();
    }

    // --- selection

    public Array<Tree<T>> getSelection()
    {
        return new Array<>(selection);
    }

    public Array<T> getSelectionElements()
    {
        Array<T> elements = new Array<>();
        for (Tree<T> node : selection) elements.add(node.get());
        return elements;
    }

    public int getNumSelected()
    {
        return selection.size();
    }

    public Tree<T> getSelectedNode()
    {
        return selection.isEmpty() ? null : selection.get(0);
    }

    public void setSelectedNode(Tree<T> node)
    {
        select(node, true);
    }

    /** Selects the node (null clears); with clear the previous selection is dropped first. */
    public void select(Tree<T> node, boolean clear)
    {
        Array<Tree<T>> nodes = new Array<>();
        if (node != null) nodes.add(node);
        select(nodes, clear);
    }

    public void select(Collection<Tree<T>> nodes, boolean clear)
    {
        Array<Tree<T>> before = new Array<>(selection);
        if (clear || singleSelection) selection.clear();
        for (Tree<T> node : nodes)
        {
            if (singleSelection) selection.clear();
            if (!selection.contains(node)) selection.add(node);
            if (expandToSelection) expandTo(node);
        }
        if (!before.equals(selection)) fireSelectionChanged();
    }

    public void clearSelection()
    {
        select(new Array<>(), true);
    }

    public void setSingleSelection(boolean singleSelection)
    {
        this.singleSelection = singleSelection;
    }

    public void setExpandToSelection(boolean expandToSelection)
    {
        this.expandToSelection = expandToSelection;
    }

    // --- nodes

    /** The first node (depth first) holding the value, or null. */
    public Tree<T> findNode(T value)
    {
        return root == null ? null : find(root, value);
    }

    /** The nodes holding the values, in the values' order; values not in the tree are skipped. */
    public Array<Tree<T>> findNodes(Collection<? extends T> values)
    {
        Array<Tree<T>> nodes = new Array<>();
        for (T value : values)
        {
            Tree<T> node = findNode(value);
            if (node != null) nodes.add(node);
        }
        return nodes;
    }

    /**
     * A click on the node's row as the engine handles it: the node becomes the selection, then the tree listeners'
     * onNodeAction get it (with this tree as the widget, rows being null) until one consumes it. Returns whether one did.
     */
    public boolean clickNode(Tree<T> node)
    {
        select(node, true);
        for (TreeListener<T> listener : new Array<>(treeListeners))
            if (listener.onNodeAction(node, this)) return true;
        return false;
    }

    /** The row widget of the node below the given subtree; none exist in the stand-in. */
    public Widget findNode(Tree<T> from, Tree<T> node)
    {
        return null;
    }

    public void setRootVisible(boolean rootVisible)
    {
        this.rootVisible = rootVisible;
    }

    public boolean isRootVisible()
    {
        return rootVisible;
    }

    public void setExpanded(int row, boolean expanded)
    {
        expandedRows.put(row, expanded);
    }

    public void expandTo(Tree<T> node)
    {
        if (node != null) expanded.add(node);
    }

    public boolean isExpanded(Tree<T> node)
    {
        return expanded.contains(node);
    }

    private Tree<T> find(Tree<T> node, T value)
    {
        if (Objects.equals(node.get(), value)) return node;
        for (int i = 0; i < node.getNumChilds(); i++)
        {
            Tree<T> found = find(node.getChild(i), value);
            if (found != null) return found;
        }
        return null;
    }

    private boolean contains(Tree<T> node, Tree<T> target)
    {
        if (node == target) return true;
        for (int i = 0; i < node.getNumChilds(); i++)
            if (contains(node.getChild(i), target)) return true;
        return false;
    }
}
