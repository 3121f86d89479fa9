// Stand-in for the engine's com.ixledex.util.Trees: walks, lists and maps Tree and ITree trees,
// depth first, parents before children.
package com.ixledex.util;

import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

public final class Trees
{
    private Trees()
    {
    }

    /** Where a map is: the mapped parent of the node being mapped (null at the root). */
    public interface Traversal<A, B>
    {
        B getParent();

        A getSourceParent();
    }

    /** A mapping function that is told where in the tree it is. */
    public interface ITreeFunction<A, B> extends Function<A, B>
    {
        void setContext(Traversal<A, B> traversal);
    }

    // ITree trees

    /** The root and all nodes below it. */
    public static <T extends ITree<?>> Array<T> list(T root)
    {
        return list(root, true);
    }

    @SuppressWarnings("unchecked")
    public static <T extends ITree<?>> Array<T> list(T root, boolean includeRoot)
    {
        Array<T> out = new Array<>();
        if (includeRoot) out.add(root);
        for (int i = 0; i < root.getNumChilds(); i++) out.addAll(list((T) root.getChild(i), true));
        return out;
    }

    /** True when node is root or below it. */
    public static boolean isParentOf(ITree<?> root, ITree<?> node)
    {
        if (root == node) return true;
        for (int i = 0; i < root.getNumChilds(); i++)
            if (isParentOf((ITree<?>) root.getChild(i), node)) return true;
        return false;
    }

    /** Visits the nodes below root; a node's children are visited when visitor gives true for it. */
    @SuppressWarnings("unchecked")
    public static <T extends ITree<?>> void visitIgnoreRoot(T root, Predicate<? super T> visitor)
    {
        for (int i = 0; i < root.getNumChilds(); i++)
        {
            T child = (T) root.getChild(i);
            if (visitor.test(child)) visitIgnoreRoot(child, visitor);
        }
    }

    public static <T extends ITree<?>> void visit(T root, Predicate<? super T> visitor)
    {
        if (visitor.test(root)) visitIgnoreRoot(root, visitor);
    }

    /** A copy of the tree made of f's results, children added with addChild. */
    public static <A extends ITree<?>, B extends ITree<?>> B map(A root, Function<? super A, ? extends B> f)
    {
        return mapNode(root, null, null, f);
    }

    @SuppressWarnings("unchecked")
    private static <A extends ITree<?>, B extends ITree<?>> B mapNode(A node, A sourceParent, B parent, Function<? super A, ? extends B> f)
    {
        if (f instanceof ITreeFunction)
        {
            ((ITreeFunction<A, B>) f).setContext(new Traversal<A, B>()
            {
                @Override
                public B getParent()
                {
                    return parent;
                }

                @Override
                public A getSourceParent()
                {
                    return sourceParent;
                }
            });
        }
        B mapped = f.apply(node);
        if (parent != null) parent.addChild(mapped);
        for (int i = 0; i < node.getNumChilds(); i++) mapNode((A) node.getChild(i), node, mapped, f);
        return mapped;
    }

    /**
     * A Tree of make's results for the nodes that keep passes; a node that fails is left out with
     * its subtree. Null when the root fails. A null keep keeps every node.
     */
    @SuppressWarnings("unchecked")
    public static <A extends ITree<?>, B> Tree<B> mapFilter(A root, Function<? super A, Tree<B>> make, Predicate<? super A> keep)
    {
        if (keep != null && !keep.test(root)) return null;
        Tree<B> tree = make.apply(root);
        for (int i = 0; i < root.getNumChilds(); i++)
        {
            Tree<B> child = mapFilter((A) root.getChild(i), make, keep);
            if (child != null) tree.addChild(child);
        }
        return tree;
    }

    // Tree trees

    public static <T> Array<Tree<T>> list(Tree<T> root)
    {
        return list(root, true);
    }

    public static <T> Array<Tree<T>> list(Tree<T> root, boolean includeRoot)
    {
        Array<Tree<T>> out = new Array<>();
        if (includeRoot) out.add(root);
        for (Tree<T> child : root.getChilds()) out.addAll(list(child, true));
        return out;
    }

    /** The values of the root and all nodes below it. */
    public static <T> Array<T> listValues(Tree<T> root)
    {
        Array<T> out = new Array<>();
        for (Tree<T> t : list(root)) out.add(t.get());
        return out;
    }

    /** The first node, parents first, that test accepts, or null. */
    public static <T> Tree<T> find(Tree<T> root, Predicate<Tree<T>> test)
    {
        if (test.test(root)) return root;
        for (Tree<T> child : root.getChilds())
        {
            Tree<T> found = find(child, test);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Calls f on each node with the value f gave for its parent (state for the root), parents
     * before children.
     */
    public static <T, S> void visit(Tree<T> root, S state, BiFunction<Tree<T>, S, S> f)
    {
        S result = f.apply(root, state);
        for (Tree<T> child : new Array<>(root.getChilds())) visit(child, result, f);
    }
}
