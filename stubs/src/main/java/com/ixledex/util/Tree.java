// Stand-in for the engine's com.ixledex.util.Tree: a tree node holding a value and its children.
package com.ixledex.util;

public class Tree<T>
{
    private T value;
    private Tree<T> parent;
    private final Array<Tree<T>> children = new Array<>();

    public Tree()
    {
    }

    public Tree(T value)
    {
        this.value = value;
    }

    public T get()
    {
        return value;
    }

    public Tree<T> set(T value)
    {
        this.value = value;
        return this;
    }

    public Tree<T> getParent()
    {
        return parent;
    }

    public Tree<T> getRoot()
    {
        Tree<T> t = this;
        while (t.parent != null) t = t.parent;
        return t;
    }

    public int getNumChilds()
    {
        return children.size();
    }

    public Tree<T> getChild(int index)
    {
        return children.get(index);
    }

    /** The live list of children. */
    public Array<Tree<T>> getChilds()
    {
        return children;
    }

    /** Appends child, taking it from its former parent. */
    public Tree<T> addChild(Tree<?> child)
    {
        return addChild(child, children.size());
    }

    /** Inserts child at index; a child of another value type is taken as is (unchecked). */
    @SuppressWarnings("unchecked")
    public Tree<T> addChild(Tree<?> child, int index)
    {
        Tree<T> c = (Tree<T>) child;
        if (c.parent != null) c.parent.children.remove(c);
        c.parent = this;
        children.add(Math.min(index, children.size()), c);
        return c;
    }

    /** Adds a new child holding value and gives it back. */
    public Tree<T> connect(T value)
    {
        return addChild(new Tree<>(value));
    }

    public Tree<T> remove(int index)
    {
        Tree<T> child = children.remove(index);
        child.parent = null;
        return child;
    }

    public boolean removeChild(Tree<T> child)
    {
        if (!children.remove(child)) return false;
        child.parent = null;
        return true;
    }

    /**
     * Takes node out of this tree, wherever it hangs below; gives back its former parent (the part
     * of the tree to refresh), or null when node is not below this tree.
     */
    public Tree<T> removeNode(Tree<T> node)
    {
        Tree<T> parent = node.parent;
        if (parent == null || node.getRoot() != getRoot()) return null;
        parent.removeChild(node);
        return parent;
    }

    public void removeChilds()
    {
        for (Tree<T> child : children) child.parent = null;
        children.clear();
    }

    public int indexOf(Tree<T> child)
    {
        return children.indexOf(child);
    }

    /** True when there are no children. */
    public boolean isEmpty()
    {
        return children.isEmpty();
    }

    public boolean isLeaf()
    {
        return children.isEmpty();
    }

    /** The nodes from node down to this node, both included; empty when node is not above. */
    public Array<Tree<T>> getPathTo(Tree<T> node)
    {
        Array<Tree<T>> path = new Array<>();
        for (Tree<T> t = this; t != null; t = t.parent)
        {
            path.add(0, t);
            if (t == node) return path;
        }
        path.clear();
        return path;
    }

    @Override
    public String toString()
    {
        return String.valueOf(value);
    }
}
