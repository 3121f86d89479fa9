/*
 * Keeps a flat list of every SceneNode in a scene and a separate list of root nodes, and provides
 * structure edits, lookups and dependency searches over them. The flat list is the search set for
 * the find, reference and dependency methods, and the root list seeds tree building and the
 * bounding volume. addChild registers a whole subtree, and removeNode detaches a node and then
 * drops its subtree from both lists. Prototype links tie instance nodes to their source node, and
 * several methods scan every node to find the instances of one source. Graphs compare by name.
 */
package app;

import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.component.ModelComponent;
import com.ixledex.model.ModelInstance;
import com.ixledex.util.Array;
import com.ixledex.util.Tree;
import com.ixledex.util.Trees;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.Volumes;

import java.util.Comparator;
import java.util.HashSet;
import java.util.function.Predicate;

public final class SceneGraph implements Comparable, IBoundable {
	private String name;
	private final Array<SceneNode> nodes;
	private final Array<SceneNode> roots;
	/**
	 * Sorts tree children by the natural order of the SceneNode each child holds.
	 */
	private static final Comparator<Tree<SceneNode>> childOrder = Comparator.comparing(Tree::get);

	public SceneGraph(String name) {
		this(name, new SceneNode[0]);
	}

	/**
	 * Nodes without a parent become roots. Both lists keep the array's order.
	 */
	public SceneGraph(String name, SceneNode[] nodes) {
		this.name = name;
		this.nodes = new Array<>();
		this.roots = new Array<>();
		for(SceneNode node : nodes) {
			this.nodes.add(node);
			if(node.getParentNode() == null)
				this.roots.add(node);
		}
	}

	@Override
	public final String toString() {
		return this.name;
	}

	private int compareNames(SceneGraph other) {
		return this.name.compareTo(other.name);
	}

	public final String getName() {
		return this.name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final int getNodeCount() {
		return this.nodes.size();
	}

	public final boolean contains(SceneNode node) {
		return this.nodes.contains(node);
	}

	public final void addChild(SceneNode parent, SceneNode child) {
		// Registers the child together with its whole subtree, so descendants become searchable
		// too. Like attachChild, adding a node already in the graph adds it only once.
		for(SceneNode node : (Iterable<SceneNode>)(Iterable)Trees.list(child))
			if(!this.nodes.contains(node))
				this.nodes.add(node);
		// With a null parent the child becomes a root unless it already is one. Otherwise it is
		// attached to the parent node.
		if(parent != null)
			parent.attachChild(child);
		else if(!this.roots.contains(child))
			this.roots.add(child);
	}

	public final void removeNode(SceneNode node) {
		// Removing a node that is not in this graph throws IllegalStateException.
		if(!this.nodes.contains(node))
			throw new IllegalStateException();
		// Detaching first turns the node into a root, and the loop below then removes it from both
		// lists together with its descendants.
		setParent(node, null);
		final Iterable<SceneNode> list = (Iterable<SceneNode>)(Iterable)Trees.list(node);
		for(SceneNode node2 : list) {
			this.roots.remove(node2);
			this.nodes.remove(node2);
		}
	}

	public final void setParent(SceneNode child, SceneNode parent) {
		if(parent != null) {
			this.roots.remove(child);
			parent.attachChild(child);
		} else {
			final SceneNode nodeParent = child.getParentNode();
			if(nodeParent != null)
				nodeParent.removeChild(child);
			if(!this.roots.contains(child))
				this.roots.add(child);
		}
		// detach the node's game object from its current parent, if there is one
		try {
			final GameObject objParent = child.getGameObject();
			// When the node has no game object, or that object has no parent, this line throws
			// NullPointerException, which is caught, so the step does nothing in those cases.
			objParent.getParent().removeChild(objParent);
		} catch(NullPointerException exception) {
		}
	}

	public final void replaceNode(SceneNode node, SceneNode replacement) {
		// Nodes listed from the old subtree are dropped before the prototype changes, and those
		// listed afterwards are added. The flat list therefore follows whatever nodes the new
		// prototype yields.
		for(SceneNode it : (Iterable<SceneNode>)(Iterable)Trees.list(node, false))
			this.nodes.remove(it);
		node.setPrototype((SceneNode)null);
		node.setPrototype(replacement);
		for(SceneNode it2 : (Iterable<SceneNode>)(Iterable)Trees.list(node, false))
			this.nodes.add(it2);
	}

	private void reparentToParent(SceneNode node) {
		final SceneNode prototype = node.getPrototype();
		// A node without a prototype is rejected with IllegalArgumentException.
		if(prototype == null)
			throw new IllegalArgumentException();
		replaceNode(node, prototype);
	}

	public final void applyToChildren(SceneNode source, ComponentDescriptor descriptor, boolean attach) {
		// Each instance whose prototype is source either gets the descriptor (only if absent) or
		// loses it.
		for(SceneNode node : getNodes(null)) {
			if(node.getPrototype() == source)
				if(attach) {
					node.addComponentIfAbsent(descriptor);
				} else {
					node.removeDescriptor(descriptor);
				}
		}
	}

	public final void collectBindings(SceneNode prototype, SceneNode source) {
		// getNodes(null) returns a copy, so adding the new instances to nodes inside this loop
		// does not disturb the iteration.
		for(SceneNode node : getNodes(null)) {
			if(node.getPrototype() == prototype) {
				final SceneNode instance = node.createInstance(source);
				if(instance != null)
					this.nodes.add(instance);
			}
		}
	}

	public final void notifyChildren(SceneNode child, SceneNode parent) {
		// Each node instanced from child is relinked in this graph under parent.
		for(SceneNode node : getNodes(null)) {
			if(node.getPrototype() == child)
				node.relink(this, parent);
		}
	}

	public final Array<SceneNode> getNodes(Predicate<SceneNode> predicate) {
		// Either branch returns a new array, so callers may change the result without altering the
		// graph.
		if(predicate != null) {
			Array<SceneNode> out = new Array<>();
			for(SceneNode o : this.nodes)
				if(predicate.test(o))
					out.add(o);
			return out;
		} else
			return this.nodes.clone();
	}

	public final Array<SceneNode> getRoots() {
		return this.roots.clone();
	}

	public final void buildTree(Tree<? super SceneNode> outTree, Predicate<SceneNode> predicate) {
		buildTreeFrom(this.roots, outTree, predicate);
	}

	public static void buildTreeFrom(Array<SceneNode> roots, Tree<? super SceneNode> outTree, Predicate<SceneNode> predicate) {
		// outTree must start with no children, or IllegalArgumentException is thrown.
		if(outTree.getNumChilds() > 0)
			throw new IllegalArgumentException();
		for(SceneNode o : roots) {
			final Tree<SceneNode> subtree = buildSubtree(o, predicate);
			if(subtree != null)
				outTree.addChild(subtree);
		}
		// Sorting runs over every level after all roots are added, so the top level ends up in
		// node order too.
		for(Tree node : (Iterable<Tree>)(Iterable)Trees.list(outTree))
			sortChildren(node);
	}

	public static Tree<SceneNode> buildSubtree(SceneNode root, Predicate<SceneNode> predicate) {
		final Tree<SceneNode> newTree = Trees.mapFilter(root, Tree::new, predicate);
		// A null tree (the case the null check guards) is skipped by buildTreeFrom.
		if(newTree != null)
			sortChildren(newTree);
		return newTree;
	}

	private static void sortChildren(Tree<SceneNode> tree) {
		tree.getChilds().sort(childOrder);
	}

	public final SceneNode findByName(String name) {
		// Returns the first node in list order whose getName4 equals name, or null when none does.
		for(SceneNode o : this.nodes)
			if(o.getName4().equals(name))
				return o;
		return null;
	}

	public final SceneNode findByObject(GameObject object) {
		for(SceneNode o : this.nodes) {
			if(o.getGameObject() == object)
				return o;
		}
		return null;
	}

	public final HashSet<SceneNode> getChildren(SceneNode parent) {
		// Collects the nodes whose prototype is the given node, which are its instances rather
		// than its tree children.
		final HashSet<SceneNode> out = new HashSet<>();
		for(SceneNode o : this.nodes)
			if(o.getPrototype() == parent)
				out.add(o);
		return out;
	}

	public final SceneNode findByModel(ModelInstance instance) {
		// A null instance throws IllegalArgumentException instead of returning null.
		if(instance != null) {
			for(SceneNode obj : this.nodes) {
				if(obj.getModelInstance() == instance)
					return obj;
			}
			return null;
		} else
			throw new IllegalArgumentException();
	}

	public final void replaceReference(Object newRef, Object oldRef) {
		for(SceneNode node : this.nodes) {
			for(ComponentDescriptor desc : node.getDescriptors()) {
				for(String key : desc.getPropertyNames()) {
					// Values are matched by identity, so only properties holding that exact object
					// are replaced.
					if(desc.getProperty(key) == oldRef)
						desc.setProperty(key, newRef);
				}
			}
		}
	}

	public final HashSet<SceneNode> getDependents(SceneNode sceneNode) {
		return collectDependents(sceneNode, this.nodes);
	}

	/**
	 * Computes the transitive closure of direct dependents. The root is seeded first so a cycle
	 * back to it is not followed, and then it is removed from the result. For example, if B is A's
	 * child and C is instanced from B, dependents(A) = {B, C}.
	 */
	public static HashSet<SceneNode> collectDependents(SceneNode root, Iterable<SceneNode> search) {
		final HashSet<SceneNode> set = new HashSet<>();
		set.add(root);
		collectDependentsInto(set, root, search);
		set.remove(root);
		return set;
	}

	private static void collectDependentsInto(HashSet<SceneNode> collector, SceneNode node, Iterable<SceneNode> search) {
		final Array<SceneNode> pendingDependents = new Array<>();
		for(SceneNode dependent : findDirectDependents(node, search)) {
			// add returns false for nodes already seen, so each node is expanded at most once and
			// cycles terminate.
			if(collector.add(dependent))
				pendingDependents.add(dependent);
		}
		for(SceneNode dependent : pendingDependents)
			collectDependentsInto(collector, dependent, search);
	}

	private static HashSet<SceneNode> findDirectDependents(SceneNode root, Iterable<SceneNode> search) {
		final HashSet<SceneNode> dependents = new HashSet<>();
		if(root == null)
			return dependents;
		// A candidate depends on root if it is root's child, root's instance, or has any
		// descriptor property that refers to root.
		for(SceneNode candidate : search) {
			if(candidate != root) {
				if(candidate.getParentNode() == root)
					dependents.add(candidate);
				else if(candidate.getPrototype() == root)
					dependents.add(candidate);
				else {
					for(ComponentDescriptor descriptor : candidate.getDescriptors()) {
						boolean match = false;
						for(String propertyName : descriptor.getPropertyNames()) {
							final Object value = descriptor.getProperty(propertyName);
							if(referencesNode(candidate, value, root)) {
								match = true;
								break;
							}
						}
						if(match) {
							dependents.add(candidate);
							break;
						}
					}
				}
			}
		}
		return dependents;
	}

	private static boolean referencesNode(SceneNode owner, Object value, SceneNode target) {
		// A Binding array counts when the owner's instance of some binding's target is the target
		// node.
		if(value == target)
			return true;
		if(value instanceof Binding[]) {
			for(final Binding binding : (Binding[])value) {
				if(owner.findInstanceOf(binding.getTarget()) == target)
					return true;
			}
		}
		return false;
	}

	public final HashSet<SceneNode> getReferencing(ModelAsset2 modelAsset) {
		return findReferencing(modelAsset, this.nodes);
	}

	public static HashSet<SceneNode> findReferencing(ModelAsset2 modelAsset, Array<SceneNode> nodes) {
		final HashSet<SceneNode> referencing = new HashSet<>();
		// Matches by identity, and each node is added at most once, after its first matching
		// property.
		for(SceneNode node : nodes) {
			boolean found = false;
			for(ComponentDescriptor desc : node.getDescriptors()) {
				for(String key : desc.getPropertyNames()) {
					final Object value = desc.getProperty(key);
					if(value == modelAsset) {
						referencing.add(node);
						found = true;
						break;
					}
				}
				if(found)
					break;
			}
		}
		return referencing;
	}

	public final HashSet<SceneNode> getReferrers(SceneNode target) {
		final HashSet<SceneNode> referrers = new HashSet<>();
		for(SceneNode node : this.nodes) {
			if(node != target) {
				// Only properties of a node's ModelComponent descriptor are checked, and the
				// target never lists itself.
				final ComponentDescriptor modelComp = node.findDescriptorByType(ModelComponent.class);
				if(modelComp != null) {
					for(String key : modelComp.getPropertyNames()) {
						if(modelComp.getProperty(key) == target) {
							referrers.add(node);
							break;
						}
					}
				}
			}
		}
		return referrers;
	}

	@Override
	public final IVolume<?> getVolume(int type) {
		// The volume is computed from the root nodes alone.
		return Volumes.getVolume(type, this.roots);
	}

	@Override
	public final int compareTo(Object other) {
		// Comparing against anything other than a SceneGraph throws ClassCastException.
		return this.name.compareTo(((SceneGraph)other).name);
	}
}
