/*
 * Models one node of an editable scene tree: a name, an optional local transform, an active flag,
 * a list of component descriptors and a runtime GameObject whose live components are built from
 * those descriptors and paired with them in componentMap. A node may have a prototype. Name,
 * transform and active state fall back to the prototype when unset, and instancing gives the node
 * child descriptors of the prototype's descriptors, so unchanged properties stay inherited.
 * setPrototype clears earlier instance links before inheriting anew, restoreFromState rebuilds a
 * node from saved data, and getVolume combines the bounds of components and child nodes.
 */
package app;

import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.annotation.SerializableField;
import com.ixledex.gamekit.component.IComponent;
import com.ixledex.gamekit.component.ModelComponent;
import com.ixledex.gamekit.component.RenderableComponent;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Transform;
import com.ixledex.model.ModelInstance;
import com.ixledex.util.Array;
import com.ixledex.util.ITree;
import com.ixledex.util.Reflection;
import com.ixledex.util.Trees;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.OrientedVolume;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.Volumes;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;

public final class SceneNode implements
	Identifiable, NamedPath, ITree<SceneNode>, IBoundable, Comparable {
    private static final char SEPARATOR = '/';
    private int id = -1;
    private SceneNode parent;
    private String name;
    private String cachedPath;
    private Transform localTransform;
    private final Array<ComponentDescriptor> descriptors;
	/**
	 * Null inherits the state along the prototype chain; see isActive.
	 */
	private Boolean activeOverride;
	private SceneNode prototype;
	/**
	 * Set for nodes built as instances of a prototype, or restored with a prototype that has a
	 * parent; setPrototype refuses such nodes.
	 */
	private boolean linked;
    private GameObject gameObject;
    /**
     * Pairs each descriptor with the live component created for it; addDescriptor and
     * detachComponent keep it in step with descriptors.
     */
    private final HashMap<ComponentDescriptor, IComponent> componentMap;
    private final Array<SceneNode> children;
	/**
	 * Reset to null on every child add or remove, and rebuilt lazily by getChildArray.
	 */
	private SceneNode[] childArrayCache;
    
    public SceneNode() {
    	this(null);
    }
    
	/**
	 * The GameObject is built at once. With no descriptors yet it gets no components, but it takes
	 * the prototype's name, transform and active state.
	 */
	private SceneNode(SceneNode prototype) {
		this.prototype = prototype;
		linked = prototype != null;
		descriptors = new Array<ComponentDescriptor>();
		componentMap = new HashMap<ComponentDescriptor, IComponent>();
		children = new Array<SceneNode>();
		createGameObject();
	}

	@Override
	public final int getId() {
		return id;
	}

	@Override
	public final void setId(int id) {
		if (this.id != -1) throw new IllegalStateException();
		this.id = id;
	}
    
	@Override
	public final String toString() {
		return getName2();
	}
    
    private int compareNodes(SceneNode node2) {
		int r;
		if ((r = getName4().compareTo(node2.getName4())) != 0) return r;
		if ((r = MathFunc.compare(id, node2.id)) != 0) return r;
		return MathFunc.compare(hashCode(), node2.hashCode());
	}
	
	/**
	 * Falls back only to the prototype's own name field, one level deep.
	 */
	public final String getName2() {
    	String name = this.name;
		if (name == null && prototype != null) name = prototype.name;
		return name;
	}
    
    /**
     * Pushes the effective name into the GameObject, so a live GameObject is required.
     */
    public final void setName2(String name) {
		this.name = name;
		cachedPath = null;
		gameObject.setName(getName2());
	}

	@Override
	public final String getName4() {
		String path;
    	StringBuilder sb = new StringBuilder();
    	for (SceneNode n = this;;) {
			String name = n.getName2();
			if (sb.length() == 0) sb.append(name);
			else sb.insert(0, name);
			
			if (name.charAt(0) != SEPARATOR)
				sb.insert(0, SEPARATOR);
			
			n = n.parent;
			if (n == null) break;
		}
		path = sb.toString();
		cachedPath = path;
		return path;
	}
	
	@Override
    public final String getFilePath() {
		return AssetRepository.getLocation2(getName4());
	}
	
	public final GameObject getGameObject() {
		return gameObject;
	}
    
    public final int getNumChilds() {
        return children.size();
    }
    
    private SceneNode getChildAt(int i) {
    	return children.get(i);
    }
	
	/**
	 * Throws if a GameObject exists; otherwise builds one with a fresh component per descriptor
	 * and pairs each in componentMap.
	 */
	public final void createGameObject() {
		if (gameObject != null) throw new IllegalStateException();
		GameObject gameObject = new GameObject();
		gameObject.setName(getName2());
		initTransform(gameObject);
		gameObject.setNodeActive(isActive());
		for (ComponentDescriptor descriptor : descriptors) {
			IComponent component = descriptor.createComponent();
			componentMap.put(descriptor, component);
			gameObject.addComponent(component);
		}
		this.gameObject = gameObject;
	}

	/**
	 * Hands the GameObject its own Transform copy, so later changes to the node's transform object
	 * do not reach it.
	 */
	private void initTransform(GameObject gameObject) {
		Transform localTransform_ = new Transform();
		copyLocalTransform(localTransform_);
		gameObject.setTransform(localTransform_);
	}
	
	/**
	 * Until createGameObject runs again, methods that use the GameObject, such as setName2 or
	 * setLocalTransform, cannot be used.
	 */
	public final void releaseGameObject() {
		gameObject = null;
		componentMap.clear();
	}
	
	private void attachComponent(IComponent component) {
		synchronized (gameObject) {
			gameObject.addComponent(component);
		}
	}

	/**
	 * The script component is removed and then added again after the replacement, so it is added
	 * last.
	 */
	final void replaceComponent(ScriptBehaviour sc, IComponent removed, IComponent added) {
		synchronized (gameObject) {
			gameObject.removeComponent(removed);
			gameObject.removeComponent(sc);
			gameObject.addComponent(added);
			gameObject.addComponent(sc);
		}
	}
	
	/**
	 * Uses the local transform, else the prototype's own local one, else identity. Only the
	 * identity case returns null, while out is set in every case.
	 */
	public final Transform copyLocalTransform(Transform out) {
    	if (localTransform != null) return out.set(localTransform);
    	
        if (prototype != null && prototype.localTransform != null)
            return out.set(prototype.localTransform);
        
        out.setIdentity();
        return null;
    }
    
    /**
     * Null drops the override so the prototype's or the identity transform applies; otherwise the
     * values are copied into a Transform the node owns. The effective transform is then pushed to
     * the GameObject.
     */
    public final void setLocalTransform(Transform transform) {
		if (transform == null)
			localTransform = null;
		else {
			if (localTransform == null)
				localTransform = new Transform();
			localTransform.set(transform);
		}

		Transform transform2 = new Transform();
		copyLocalTransform(transform2);
		gameObject.setTransform(transform2);
	}
    
    /**
     * A node without a prototype is default when it has no transform or an identity one; an
     * instanced node is default only when it has no local transform.
     */
    public final boolean hasDefaultTransform() {
    	return (prototype == null && (localTransform == null || localTransform.isIdentity())) ||
    			(prototype != null && localTransform == null);
    }
	
	public final void setActiveOverride(Boolean enabled) {
		activeOverride = enabled;
		gameObject.setNodeActive(isActive());
	}
	
	/**
	 * Returns the first override found along the prototype chain, or true if there is none.
	 * Example: no local override and a prototype set to false gives false.
	 */
	public final boolean isActive() {
		SceneNode n = this;
		while (true) {
			Boolean wasActive = n.activeOverride;
			if (wasActive != null) return wasActive.booleanValue();
			
			if (n.prototype == null) break;
			n = n.prototype;
		}
		
		return true;
	}
	
	public final boolean inheritsActive() {
		return activeOverride == null;
	}
	
	public final SceneNode getParentNode() {
		return parent;
	}
	
	/**
	 * Refused for linked nodes and a no-op for the same prototype. Old instance children and
	 * inherited descriptors are cleared first; the GameObject transform is refreshed only when no
	 * local transform overrides it.
	 */
	final void setPrototype(SceneNode prototype) {
        if (linked) throw new IllegalStateException();
    	
		if (this.prototype != prototype) {
        	this.prototype = prototype;
        	clearInstanceLinks();
			
        	if (prototype != null)
	        	inheritComponents();
			
			if (localTransform == null)
				initTransform(gameObject);
		}
	}
	
	public final SceneNode getPrototype() {
		return prototype;
	}
	
	public final boolean isLinked() {
		return linked;
	}
	
	public static boolean haveSamePrototype(SceneNode n1, SceneNode n2) {
		return n1.linked && n2.linked && n1.prototype == n2.prototype;
	}
	
	/**
	 * Maps the prototype's tree through the private constructor, so each new node is linked to its
	 * prototype counterpart, then moves the mapped root's children under this node.
	 */
	private void inheritComponents() {
		SceneNode template0 = Trees.map(prototype, SceneNode::new);
		
        // Iterates a snapshot array, since each attachChild removes the child from the mapped
        // root's own list.
        for (SceneNode child : template0.getChildArray())
			attachChild(child);
        
        // each inherited descriptor absorbs the differing values of a local descriptor of the same type
        for (SceneNode node : (Iterable<SceneNode>) Trees.list(this)) {
        	if (node.prototype == null) continue;
        	
			for (ComponentDescriptor base : (Iterable<ComponentDescriptor>) node.prototype.descriptors) {
				ComponentDescriptor child0 = new ComponentDescriptor(base);
				Class cls;
				// Scripts are never merged: each prototype script gets its own child descriptor,
				// alongside any local ones.
				if (((cls = child0.getComponentClass()) != ScriptBehaviour.class)) {
					ComponentDescriptor cdInst;
					// Only a local descriptor of the exact class qualifies; one that already
					// inherits is left alone.
					if ((cdInst = node.findDescriptorByType(cls)) != null && !cdInst.hasParent()) {
						node.detachComponent(cdInst);
						for (String property : cdInst.getPropertyNames()) {
							Object v = cdInst.getProperty(property);
							if (!Objects.equals(v, base.getProperty(property)))
								child0.setProperty(property, v);
						}
					}
				}
				
				node.addDescriptor(child0);
			}
        }
    }
    
    /**
     * Removes every linked node below this one from its parent, and its GameObject from the
     * parent's GameObject, ignoring failures of the latter. It then detaches only this node's
     * inherited descriptors.
     */
    private void clearInstanceLinks() {
    	for (SceneNode child : (Iterable<SceneNode>) Trees.list(this, false))
    		if (child.linked) {
    			SceneNode p = child.parent;
    			p.removeChild(child);
    			try {
					p.gameObject.removeChild(child.gameObject);
				} catch (Throwable cause) {}
    		}
    	
    	for (ComponentDescriptor descriptor : getDescriptorArray())
    		if (descriptor.hasParent())
    			detachComponent(descriptor);
	}
    
	/**
	 * Allows at most one direct instance per prototype, so it returns null when a child already
	 * instantiates it. The new node gets a child descriptor for every prototype descriptor; the
	 * prototype's children are not copied here.
	 */
	final SceneNode createInstance(SceneNode prototype) {
        if (findChildByPrototype(prototype) != null)
			return null;
    	
	    SceneNode instance = new SceneNode(prototype);
	    for (ComponentDescriptor descriptor : instance.prototype.descriptors)
			instance.addDescriptor(new ComponentDescriptor(descriptor));
	    
	    attachChild(instance);
	    return instance;
	}
	
	private SceneNode findChildByPrototype(SceneNode prototype) {
		for (SceneNode child : getChildArray())
			if (child.prototype == prototype)
				return child;
		return null;
	}

	/**
	 * Moves the direct child that instances prototype under the direct child that instances its
	 * parent, when both exist.
	 */
	final void relink(SceneGraph graph, SceneNode prototype) {
		SceneNode child0 = findChildByPrototype(prototype);
		SceneNode parent0 = findChildByPrototype(prototype.parent);
		if (child0 != null && parent0 != null)
			graph.setParent(child0, parent0);
	}
    
    final void addComponentIfAbsent(ComponentDescriptor descriptor) {
    	ComponentDescriptor cd;
    	if ((cd = findOverrideFor(descriptor)) == null) {
	    	cd = new ComponentDescriptor(descriptor);
	    	addDescriptor(cd);
    	}
    }
    
    final ComponentDescriptor removeDescriptor(ComponentDescriptor descriptor) {
    	ComponentDescriptor override;
    	if ((override = findOverrideFor(descriptor)) == null) return null;
    	
    	detachComponent(override);
    	return override;
    }

	private ComponentDescriptor findOverrideFor(ComponentDescriptor descriptor) {
    	for (ComponentDescriptor candidate : getDescriptorArray())
    		if (candidate.getParent() == descriptor) return candidate;
    	return null;
    }
    
    private HashSet<String> getOverriddenNames(ComponentDescriptor descriptor) {
    	HashSet<String> list = new HashSet<String>();
    	for (String name : descriptor.getPropertyNames())
    		if (resetOverride(descriptor, name))
    			list.add(name);
    	return list;
    }
    
	// drops a local value and pushes the inherited or default value back into the live component
	public final boolean resetOverride(ComponentDescriptor descriptor, String name) {
		boolean modified = false;
		if (descriptor.hasParent() && !descriptor.isUnset(name)) {
			modified = true;
			descriptor.removeProperty(name);
			
			if (descriptor.isUnset(name)) {
				try {
					Field field = findSerializableField(descriptor, name);
					Object parentValue;
					if (descriptor.getParent().hasProperty(name)) {
						parentValue = descriptor.getParent().getProperty(name);
					} else {
						IComponent comp = descriptor.createComponent();
						parentValue = Reflection.getFieldValue(comp, field);
					}
					
					IComponent comp2 = getComponent(descriptor);
					Reflection.setFieldValue(comp2, field, parentValue);
				} catch (Throwable cause) {}
			}
		}
		return modified;
	}

	public static SceneNode getRoot(SceneNode child) {
		SceneNode n = child;
		for (; n.parent != null;) n = n.parent;
		return n;
	}
	
	/**
	 * Climbs while nodes are linked, reaching the node that holds the instance; this assumes such
	 * an unlinked ancestor exists.
	 */
	private static SceneNode getInstanceRoot(SceneNode n) {
		for (; n.linked;) n = n.parent;
		return n;
	}
	
	/**
	 * When this node's prototype tree contains prototype, it searches this instance's subtree for
	 * the node instantiating it and returns null if none is found; otherwise it returns prototype
	 * itself.
	 */
	public final SceneNode findInstanceOf(SceneNode prototype) {
		if (this.prototype != null && Trees.isParentOf(getRoot(this.prototype), prototype)) {
			SceneNode instanceRoot = getInstanceRoot(this);
			for (SceneNode node : (Iterable<SceneNode>) Trees.list(instanceRoot))
				if (node.prototype == prototype) return node;
			return null;
		} else return prototype;
	}
	
	/**
	 * A no-op when the node is already a child; otherwise it first detaches the child from any
	 * previous parent. Only the node tree changes here.
	 */
	public final void attachChild(SceneNode child) {
		if (this == child) throw new IllegalArgumentException();
		SceneNode p;
		if ((p = child.parent) == this) return;
		if (p != null) p.removeChild(child);
		children.add(child);
		childArrayCache = null;
		child.setParentNode(this);
    }
    
    public final boolean removeChild(SceneNode child) {
    	boolean removed = children.remove(child);
		childArrayCache = null;
		if (removed) child.setParentNode(null);
		return removed;
    }
    
    private void removeAllChildren() {
		for (int i=children.size()-1; i>=0; --i)
			removeChild(children.get(i));
	}
    
	private void setParentNode(SceneNode parent) {
		if (this.parent != parent) {
			this.parent = parent;
		}
	}
	
	/**
	 * Returns the shared cached array, so callers must not modify it.
	 */
	public final SceneNode[] getChildArray() {
    	SceneNode[] array = childArrayCache;
		if (childArrayCache == null) {
			array = new SceneNode[children.size()];
	        children.toArray(array);
	        childArrayCache = array;
		}
    	return array;
    }

    public final Iterable<ComponentDescriptor> getDescriptors() {
        return descriptors;
    }
    
    /**
     * Returns a fresh array, so callers may detach descriptors while iterating it.
     */
    public final ComponentDescriptor[] getDescriptorArray() {
    	Array<ComponentDescriptor> list = descriptors;
		Array<ComponentDescriptor> output = new Array<ComponentDescriptor>();
		output.addElements(list);
		
		ComponentDescriptor[] array = new ComponentDescriptor[output.size()];
		output.toArray(array);
		return array;
	}
    
    /**
     * The live component is created and attached at once, so the GameObject must exist.
     */
    public final void addDescriptor(ComponentDescriptor descriptor) {
        descriptors.add(descriptor);
		IComponent component = descriptor.createComponent();
		componentMap.put(descriptor, component);
		attachComponent(component);
    }
    
	/**
	 * Throws for descriptors not on this node, and undoes addDescriptor.
	 */
	public final IComponent detachComponent(ComponentDescriptor descriptor) {
		if (!descriptors.contains(descriptor)) throw new IllegalArgumentException();
		IComponent component = getComponent(descriptor);
		gameObject.removeComponent(component);
		componentMap.remove(descriptor);
		descriptors.remove(descriptor);
		return component;
	}
	
	/**
	 * Compares classes exactly, so subclasses do not match, and the first match wins.
	 */
	public final ComponentDescriptor findDescriptorByType(Class<? extends IComponent> cls) {
		for (ComponentDescriptor descriptor : descriptors)
			if (descriptor.getComponentClass() == cls) return descriptor;
		return null;
	}
	
	public final ComponentDescriptor findDescriptorByComponent(IComponent component) {
		if (component == null) return null;
		for (ComponentDescriptor descriptor : descriptors) {
			IComponent current = getComponent(descriptor);
			if (current == component) return descriptor;
			if (current.getClass() == ScriptBehaviour.class && component == null) return descriptor;
		}
		return null;
	}
	
	public final IComponent getComponent(ComponentDescriptor descriptor) {
		return componentMap.get(descriptor);
	}
	
	/**
	 * Throws NullPointerException when no live component is paired with the descriptor.
	 */
	public final IComponent requireComponent(ComponentDescriptor descriptor) {
		IComponent comp = getComponent(descriptor);
		Objects.requireNonNull(comp);
		return comp;
	}
    
    /**
     * Looks up a public field named after the property on the live component's class; for
     * ScriptBehaviour only "className" is looked up. A missing or unannotated field gives null and
     * removes the property's local value.
     */
    private Field findSerializableField(ComponentDescriptor descriptor, String property) {
		Field field = null;
		boolean selectable = false;
		try {
			IComponent comp = getComponent(descriptor);
			Class c;
			if ((c = comp.getClass()) != ScriptBehaviour.class || property.equals("className")) {
				field = c.getField(property);
			}
		} catch (NoSuchFieldException cause) {
			selectable = true;
		}

		if (field != null && field.getAnnotation(SerializableField.class) == null)
			selectable = true;

		if (selectable) {
			field = null;
			descriptor.removeProperty(property);
		}
		
		return field;
	}
    
    /**
     * Returns the name of a ModelAsset2 value held by the exact ModelComponent descriptor; when
     * there are several, map order decides which one.
     */
    public final String getModelResourcePath() {
		ComponentDescriptor descriptor = findDescriptorByType(ModelComponent.class);
		if (descriptor == null) return null;
		
		for (String name : descriptor.getPropertyNames()) {
			Object value = descriptor.getProperty(name);
			if (value instanceof ModelAsset2)
				return ((ModelAsset2) value).getName4();
		}
		
		return null;
	}
	
	public final ModelInstance getModelInstance() {
		RenderableComponent c;
		if (!((c = gameObject.renderable) instanceof ModelComponent))
			return null;
		return ((ModelComponent) c).modelInstance;
	}
	
	private IBoundable createVolumes() {
		Array<IBoundable> components = new Array<IBoundable>();
		gameObject.getComponentsFromInterface(IBoundable.class, components);
        return components.isEmpty() ? null : new Volumes(components);
	}
	
	@Override
	public final IVolume<?> getVolume(int options) {
		return createVolume(options, true);
	}
	
	/**
	 * With the visible flag, an invisible object yields null and its children are skipped. Each
	 * child's volume is built recursively with options2 and wrapped in that child's local
	 * transform before concatenation. At the top level, the result is returned as is when the
	 * oriented flag is set, else wrapped in the world matrix.
	 */
	private IVolume createVolume(int options, boolean start) {
		boolean withSubObjects = VolumeOptions.hasSubObjectsFlag(options);
		
		if (VolumeOptions.hasVisibleFlag(options) && !gameObject.isVisible())
			return null;
	
		boolean oriented = VolumeOptions.hasOrientedFlag(options);
		int options2 = VolumeOptions.withOrientedFlag(options);
		IVolume ivolume = null;

		IBoundable volumes = createVolumes();
		if (volumes != null) {
			IVolume volume = volumes.getVolume(options2);
			ivolume = volume;
		}
		
		if (withSubObjects) {
			for (SceneNode child : children) {
				IVolume volume2 = OrientedVolume.of(child.createVolume(options2, false), child.gameObject.getTransform(new Transform()));
				ivolume = Volumes.concatenate(ivolume, volume2);
        	}
        }
        
        if (oriented)
        	return ivolume;
		
		if (start)
			return OrientedVolume.of(ivolume, getWorldMatrix(new Mat4x4()));
		else return OrientedVolume.of(ivolume, gameObject);
    }

	public final Transform getWorldTransform(Transform out) {
		return gameObject.getWorldTransform(out);
	}

	public final Mat4x4 getWorldMatrix(Mat4x4 out) {
		return gameObject.getWorldMatrix(out);
	}

	/**
	 * The parent must be attached first, since it decides where the prototype is searched, and the
	 * searched nodes must already have their ids. Descriptors that refer to a parent id resolve
	 * against the prototype's descriptors, so the prototype must be restored first.
	 */
	public final void restoreFromState(GameObjectData goData, SceneNode[] allNodes) {
		int id;
		int prototypeId;
		Transform transform;
		AssetMeta[] components;
		Boolean activeOverride;
		setId((id = goData.getHash()));
		if ((prototypeId = goData.getExtendHash()) != -1) {
			// the prototype is looked up under the parent's prototype, else among all nodes
			SceneNode prototype = null;
			SceneNode parent0;
			if ((parent0 = this.parent) == null || parent0.prototype == null) {
				for (SceneNode node : allNodes)
					if (node.id == prototypeId) {
						prototype = node;
						break;
					}
			} else {
				for (SceneNode node : (Iterable<SceneNode>) Trees.list(parent0.prototype))
					if (node.id == prototypeId) {
						prototype = node;
						break;
					}
			}
			
		    if (prototype == null)
		        throw new IllegalStateException();
			
			this.prototype = prototype;
			// A prototype without a parent does not make the node linked, so setPrototype still
			// accepts it later.
			linked = prototype != null && prototype.parent != null;
			initTransform(gameObject);
		}
		
		setName2(goData.getName());
		if ((transform = goData.getTransform()) != null) setLocalTransform(transform);
		if ((activeOverride = goData.getActive()) != null) setActiveOverride(activeOverride.booleanValue());
		if ((components = goData.getComponents()) != null)
			for (AssetMeta meta : components) addDescriptor(ComponentDescriptor.fromState(meta, this));
	}
	
	private SceneNode findNodeById(SceneNode[] allNodes, int prototypeId) {
		SceneNode parent0;
		if ((parent0 = this.parent) == null || parent0.prototype == null) {
			for (SceneNode node : allNodes)
				if (node.id == prototypeId) return node;
		} else {
			for (SceneNode node : (Iterable<SceneNode>) Trees.list(parent0.prototype))
				if (node.id == prototypeId) return node;
		}
		
		throw new IllegalStateException();
    }
	
	public final void addChild(Object child) {
		attachChild((SceneNode) child);
	}
	
	public final Object getChild(int index) {
		return children.get(index);
	}
	
	/**
	 * Orders by full path, then id, then hash code; paths are rebuilt on every comparison.
	 */
	@Override
	public final int compareTo(Object n) {
		SceneNode node2 = (SceneNode) n;
		int r;
		if ((r = getName4().compareTo(node2.getName4())) != 0) return r;
		if ((r = MathFunc.compare(id, node2.id)) != 0) return r;
		return MathFunc.compare(hashCode(), node2.hashCode());
	}
}
