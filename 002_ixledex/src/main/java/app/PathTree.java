package app;

import com.ixledex.util.Array;
import com.ixledex.util.Tree;
import com.ixledex.util.Trees;

import java.util.Collections;
import java.util.StringTokenizer;

/**
 * Describes a tree structure splitted by slashes.
 */
// NOTE This class does not synchronize external access to "root"
public abstract class PathTree {
	/** The root node of the tree. */
	protected final Tree<Object> root = new Tree<>(null);

	/**
	 * Constructor.
	 */
	protected PathTree() {
	}

	/**
	 * Creates the tree root
	 * @return the tree node
	 */
	public abstract Tree<Object> createTree();

	/**
	 * @return The root node for the tree.
	 */
	public final Tree<Object> getRoot() {
		return root;
	}
	
	/**
	 * @param toFind The object to find.
	 * @return The node if found otherwise null.
	 */
	public final Tree<Object> findNode(final Object toFind) {
		// The search starts at the root, and matches decides what counts as equal.
		return Trees.find(root, n -> matches(n.get(), toFind));
	}
	
	/**
	 * Checks if two elements are intended to be matched.
	 * @param a A potential value.
	 * @param b A potential value.
	 * @return True for match otherwise false.
	 */
	protected abstract boolean matches(Object a, Object b);

	/**
	 * @param root The node to start the search from.
	 * @param path The path to search for.
	 * @return The found directory or null.
	 */
	private static Tree<Object> findByPath(Tree<Object> root, String path) {
		if (path == null) {
			return null;
		}
		// search for node
		Tree<Object> search = root;
		// Both forward slashes and backslashes separate segments, and empty segments are dropped,
		// so "a//b" matches the same node as "a/b".
		for (String spath : splitPath(path, "/\\")) {
			// A missing segment stops the walk, so the result is null.
			if (search == null) {
				break;
			}
			search = findChild(search, spath);
		}
		
		return search;
	}
	
	/**
	 * @param search The directory to search in.
	 * @param path The directory to search for.
	 * @return The found directory or null.
	 */
	private static Tree<Object> findChild(Tree<Object> search, final String path) {
		// search in all subdirectories
		for (int i=0; i < search.getNumChilds(); ++i) {
			// get space of i-th child
			Tree<Object> nchild = search.getChild(i);
			Object key = nchild.get();
			
			// directory?
			if (key instanceof String && key.equals(path)) {
				return nchild;
			}
		}
		return null;
	}
	
	/**
	 * Sorts all children of a node by their content.
	 * @param node The node.
	 * @param children The children.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected static <T extends Comparable<? super T>> void sortChildren(Tree<Object> node, Array<T> children) {
		// sort
		Collections.sort((Array)children);
		// move
		node.removeChilds();
		for(Object o : children) {
			insertNode(node, o, false, false);
		}
		// move
		for(Object o : children) {
			insertNode(node, o, true, false);
		}
	}
	
	/**
	 * Synchronized.
	 * @param root The root node.
	 * @param toInsert The object to insert.
	 * @param append Whether the object should be added as child at the end of its path.
	 * @param addLastAsDirectory Directories normally exclude the last part of the path.
	 * @return The node below which the first new node was inserted, or null if nothing was inserted.
	 */
	protected static synchronized <T> Tree<Object> insertNode(Tree<Object> root, T toInsert, boolean append, boolean addLastAsDirectory) {
		return insertNodeByPath(root, new Tree<>(toInsert), append, addLastAsDirectory);
	}
		
	/**
	 * Synchronized.
	 * @param root The root node.
	 * @param node The node to insert.
	 * @param append The node will be appended at the end of the path.
	 * @param addLastAsDirectory Directories normally exclude the last part of the path.
	 * @return The node below which the first new node was inserted, or null if nothing was inserted.
	 */
	private static synchronized <T> Tree<Object> insertNodeByPath(Tree<Object> root, Tree<T> node, boolean append, boolean addLastAsDirectory) {
		Tree<Object> search = root;
		Tree<Object> rootNode = null;
		
		// whether a node was inserted within the hierarchy
		final boolean[] inserted = new boolean[] {false};
		
		// search free subtree
		String[] segments = splitPath(node.get().toString(), "/\\");
		// The last segment names the object itself and is made into a directory only when
		// addLastAsDirectory is set.
		for (int i = 0; i < (addLastAsDirectory ? segments.length : segments.length - 1); ++i) {
			// search/insert in hierarchy
			Tree<Object> child = findOrAddChild(search, segments[i], false, inserted);
			
			// remember the parent of the first inserted node
			if(rootNode==null && inserted[0]) {
				rootNode = search;
			}
			search = child;
		}
		// Without append, only the directory chain is built and null is returned when nothing new
		// was created.
		if(append) {
			search.addChild(node);
			if(rootNode==null) {
				rootNode = search;
			}
		}
		
		return rootNode;
	}
	
	/**
	 * @param search The directory to search in.
	 * @param path The directory to search for.
	 * @param sorted Sorted insertion, otherwise appended at the end.
	 * @param inserted True if a node was inserted, otherwise false.
	 * @return The found or newly created directory.
	 */
	private static Tree<Object> findOrAddChild(Tree<Object> search, final String path, boolean sorted, final boolean[] inserted) {
		// search in all subdirectories
		int insertPoint = 0;
		// insertPoint ends after the last directory key that sorts before path. It is used only
		// for sorted inserts.
		for (int i=0; i < search.getNumChilds(); ++i) {
			// get space of i-th child
			Tree<Object> nchild = search.getChild(i);
			Object key = nchild.get();
			
			// directory?
			if (key instanceof String) {
				int res = ((String)key).compareTo(path);
				if (res==0) {
					return nchild;
				} else if(res<0) {
					insertPoint = i+1;
				}
			}
		}
		
		// add sorted
		if(!sorted) {
			// Insertion here is never sorted, because the only caller passes false.
			insertPoint = search.getNumChilds();
		}
		
		// create and add new tree node to the space
		inserted[0] = true;
		Tree<Object> newSpace = new Tree<>(path);
		search.addChild(newSpace, insertPoint);
		return newSpace;
	}

	/**
	 * Splits the given path into all of its components.
	 *
	 * @param path The path.
	 * @param delim The available delimiters in the path.
	 */
	private static String[] splitPath(String path, String delim) {
		StringTokenizer tokens = new StringTokenizer(path, delim);
		String[] elements = new String[tokens.countTokens()];
		for (int i=0; i < elements.length; ++i) {
			elements[i] = tokens.nextToken();
		}
		
		return elements;
	}
	
	/**
	 * @param path The path.
	 * @return The last segment of the path.
	 */
	private static String lastSegment(final String path) {
		String[] pathSegments = splitPath(path, "/\\");
		// An empty path or one made only of delimiters gives an empty array and throws here.
		return pathSegments[pathSegments.length-1];
	}
	
	/**
	 * @param node The parent node.
	 * @param child The child node to find.
	 * @return The path to the node or null if not found.
	 */
	private static String pathString(Tree<Object> node, Tree<Object> child) {
		Array<Tree<Object>> path = node.getPathTo(child);
		if (path==null) {
			return null;
		}
		
		final int length = path.size();
		for(int i=0; i<length; ++i) {
			final Tree<Object> pnode = path.get(i);
			final Object data = pnode.get();
			
			// last node
			if (pnode==child) {
				// write path
				String out = "/";
				for(int j=i+1; j<length; ++j) {
					out += path.get(j).get() + "/";
				}
				
				// return in case found
				return out;
			}
			
			// path is not just made out of groups
			if(!(data instanceof String)) {
				break;
			}
		}
		
		// a valid path could not be found
		return null;
	}
}
