/*
 * Keeps a tree whose inner nodes hold String path segments and whose leaves hold arbitrary values,
 * placing each value by splitting its toString on '/' or '\\'. Subclasses build the tree through
 * createTree and decide in matches which stored value equals a searched object, which findNode
 * applies through Trees.find. Static helpers add values as a folder chain plus a leaf, look nodes
 * up by segment path and turn a node back into a path string; addValue and addNode lock on the
 * PathTree class.
 */
package app;

import com.ixledex.util.Array;
import com.ixledex.util.Tree;
import com.ixledex.util.Trees;

import java.util.Collections;
import java.util.StringTokenizer;

public abstract class PathTree {

    protected final Tree<Object> root;

    protected PathTree() {
        this(null);
    }

    protected PathTree(Object userObject) {
        this.root = new Tree<>(userObject);
    }


    public abstract Tree<Object> createTree();


    public final Tree<Object> getRoot() {
        return root;
    }


    public final Tree<Object> findNode(Object obj) {
        return Trees.find(root, (Tree<Object> t) -> PathTree.this.matches(t.get(), obj));
    }


    protected abstract boolean matches(Object value1, Object value2);


    public static Tree<Object> findByPath(Tree<Object> root, String path) {
        if (path == null) {
            return null;
        }
        // StringTokenizer drops empty tokens, so "a//b" and "/a/b" both give a, b; a path made
        // only of separators gives no tokens and root is returned.
        String[] tokens = splitPath(path, "/\\");
        Tree<Object> node = root;
        for (int i = 0; i < tokens.length && node != null; i++) {
            String token = tokens[i];
            Tree<Object> tmp = null;
            for (int j = 0; j < node.getNumChilds(); j++) {
                Tree<Object> child = node.getChild(j);
                Object value = child.get();
                // Children with non-String values are skipped; if no child matches, node becomes
                // null and the loop stops, so the result is null.
                if (value instanceof String && value.equals(token)) {
                    tmp = child;
                    break;
                }
            }
            node = tmp;
        }
        return node;
    }

    private static Tree<Object> findChildByName(Tree<Object> tree, String name) {
        for (int i = 0; i < tree.getNumChilds(); i++) {
            Tree<Object> child = tree.getChild(i);
            Object value = child.get();
            if (value instanceof String && value.equals(name)) {
                return child;
            }
        }
        return null;
    }

    protected static <T extends Comparable<? super T>> void addSorted(Tree<Object> tree,
                                                                      Array<T> list) {
        // Clears existing children, then makes two passes: the first creates only the folder
        // chains, the second attaches the leaves, so under each parent all folders come before the
        // leaves, each in sorted list order.
        Collections.sort(list);
        tree.removeChilds();
        for (T value : list) {
            addValue(tree, value, false, false, false);
        }
        for (T value : list) {
            addValue(tree, value, true, false, false);
        }
    }

    protected static synchronized <T> Tree<Object> addValue(Tree<Object> root,
                                                            T value,
                                                            boolean makeLeaf, boolean checkFolder,
                                                            boolean insertSorted) {
        Tree<T> tree = new Tree<>(value);
        return addNode(root, tree, makeLeaf, checkFolder, insertSorted);
    }


    protected static synchronized <T> Tree<Object> addNode(Tree<Object> root, Tree<T> tree,
                                                           boolean makeLeaf,
                                                           boolean checkFolder, boolean insertSorted) {
        Tree<Object> newNode = null;
        boolean[] created = new boolean[]{false};
        Tree<Object> node = root;
        String[] names = splitPath(tree.get().toString(), "/\\");
        // With checkFolder every segment, the last included, becomes a folder; otherwise the last
        // one is left to the leaf. Example: "a/b/c" walks a and b, or a, b and c.
        int n = checkFolder ? names.length : names.length - 1;
        for (int i = 0; i < n; i++) {
            Tree<Object> child = findOrAddChild(node, names[i], insertSorted, created);
            // Records the parent of the first folder created; created[0] stays true afterwards,
            // but newNode is set only once. Example: root holding a, adding "a/b/x.png" creates b
            // under a and returns a.
            if (newNode == null && created[0]) {
                newNode = node;
            }
            node = child;
        }
        // The leaf goes under the deepest folder; when no folder was created, the result is that
        // folder if a leaf was added, else null.
        if (makeLeaf) {
            node.addChild(tree);
            if (newNode == null) {
                newNode = node;
            }
        }
        return newNode;
    }

    private static Tree<Object> findOrAddChild(Tree<Object> parent, String name,
                                               boolean insertSorted, boolean[] created) {
        // insertIndex ends one past the last String child that sorts below name, ignoring
        // non-String children. Example: children a, c and name b give index 1.
        int insertIndex = 0;
        for (int i = 0; i < parent.getNumChilds(); i++) {
            Tree<Object> child = parent.getChild(i);
            Object value = child.get();
            if (value instanceof String) {
                int cmp = ((String) value).compareTo(name);
                if (cmp == 0) {
                    return child;
                } else if (cmp < 0) {
                    insertIndex = i + 1;
                }
            }
        }
        // Unsorted insertion appends after all existing children.
        if (!insertSorted) {
            insertIndex = parent.getNumChilds();
        }
        created[0] = true;
        Tree<Object> newNode = new Tree<>(name);
        parent.addChild(newNode, insertIndex);
        return newNode;
    }



    private static String[] splitPath(String path, String sep) {
        StringTokenizer st = new StringTokenizer(path, sep);
        String[] pathName = new String[st.countTokens()];
        for (int i = 0; i < pathName.length; i++) {
            pathName[i] = st.nextToken();
        }
        return pathName;
    }

    protected static String lastSegment(String path) {
        String[] tokens = splitPath(path, "/\\");
        // The path needs at least one non-separator character, or indexing the empty token array
        // throws.
        return tokens[tokens.length - 1];
    }


    public static String getPathString(Tree<Object> root, Tree<Object> node) {
        // The result is "/" followed by every value after node in the path, each ending in '/', so
        // a node at the end gives "/"; null when there is no path or a non-String value comes
        // before node.
        Array<Tree<Object>> path = root.getPathTo(node);
        if (path == null) {
            return null;
        }
        int n = path.size();
        for (int i = 0; i < n; i++) {
            Tree<Object> tree = path.get(i);
            if (tree == node) {
                String s = "/";
                for (int j = i + 1; j < n; j++) {
                    s += path.get(j).get() + "/";
                }
                return s;
            } else if (!(tree.get() instanceof String)) {
                break;
            }
        }
        return null;
    }

}
