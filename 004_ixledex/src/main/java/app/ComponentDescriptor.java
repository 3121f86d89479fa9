/*
 * Describes one component as a class name plus property values, optionally layered over a parent
 * descriptor whose values show through wherever none is set locally. setProperty keeps only values
 * that differ from the inherited ones, so a child stores just its overrides. createComponent
 * builds the live component by reflection. fromState and saveState move a descriptor to and from
 * an AssetMeta, recording its parent by id.
 */
package app;

import com.ixledex.gamekit.component.IComponent;
import com.ixledex.gamekit.component.ModelComponent;
import com.ixledex.io.log.Log;
import com.ixledex.model.ModelInstance;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class ComponentDescriptor implements Identifiable {
	private int id = -1;
	private final ComponentDescriptor parent;
	private final String className;
    private final HashMap<String, Object> properties;
    
    public ComponentDescriptor(String className) {
		parent = null;
		this.className = className;
	    properties = new HashMap<String, Object>();
	}
    
	/**
	 * Starts with no local values, so every property reads through to the parent until it is
	 * overridden.
	 */
	ComponentDescriptor(ComponentDescriptor parent) {
		this.parent = parent;
		className = parent.className;
		properties = new HashMap<String, Object>();
	}

    @Override
    public final int getId() {
		return id;
	}

    @Override
    public final void setId(int sortKey) {
		// -1 marks an unassigned id, and only the first assignment away from it succeeds.
		if (id != -1) throw new IllegalStateException();
        this.id = sortKey;
    }

    final ComponentDescriptor getParent() {
        return parent;
    }
    
    public final boolean hasParent() {
    	return parent != null;
    }
    
	@Override
    public final String toString() {
		return toDisplayName(className);
	}
	
	/**
	 * Example: "a.b.MeshRendererComponent" becomes "MeshRendererComponent", then "MeshRenderer",
	 * then "Mesh Renderer".
	 */
	public static String toDisplayName(String className) {
		int off;
		if ((off = className.lastIndexOf(".")) > 0)
			className = className.substring(off + 1);
		
		String cls, cls2[] = {"Component", "ComponentSandbox"};
		for (int i=0; i<cls2.length; i++) {
			cls = cls2[i];
			if (className.endsWith(cls))
				className = className.substring(0, className.length()-cls.length());
		}
		
		StringBuilder sb = new StringBuilder(className);
		// Walks backwards so each inserted space leaves the indices still to be visited in place;
		// index 0 is skipped to avoid a leading space.
		for (int i=sb.length()-1; i>0; --i)
			if (Character.isUpperCase(sb.charAt(i))) sb.insert(i, " ");
		return sb.toString();
	}
    
    /**
     * Subclasses of ModelComponent also get a fresh ModelInstance. Runtime exceptions pass through
     * unchanged, and any other Throwable, such as a missing class, is wrapped in a
     * RuntimeException.
     */
    public final IComponent createComponent() throws RuntimeException {
		try {
			Class c = Class.forName(className);
			IComponent component;
			if (ModelComponent.class.isAssignableFrom(c)) {
				ModelComponent modelComponent = (ModelComponent) c.newInstance();
				modelComponent.modelInstance = new ModelInstance();
				component = modelComponent;
			} else component = (IComponent) c.newInstance();
			return component;
		} catch (RuntimeException cause) {
			throw cause;
		} catch (Throwable cause) {
			throw new RuntimeException(cause);
		}
	}
	
	/**
	 * Gives a root descriptor holding the local values only, sharing the same value objects; the
	 * parent and the id are not carried over.
	 */
	public final ComponentDescriptor copy() {
		ComponentDescriptor copy = new ComponentDescriptor(className);
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
        	String key = entry.getKey();
			Object source = entry.getValue();
			copy.properties.put(key, source);
        }
        return copy;
	}
	
	public final Class<? extends IComponent> getComponentClass() {
		try {
			return (Class<? extends IComponent>) Class.forName(className);
		} catch (Throwable cause) {
			Log.printStack(cause);
			return null;
		}
	}
    
    public final String getClassName() {
		return className;
	}
    
    public final boolean hasProperty(String name) {
    	boolean contains = properties.containsKey(name);
		if (!contains && hasParent()) contains = parent.hasProperty(name);
		return contains;
	}
    
    public final boolean isUnset(String name) {
    	return !properties.containsKey(name);
    }
    
    /**
     * A local entry wins even when its value is null; otherwise the parent chain answers, or null
     * comes back when no level has the name.
     */
    public final <T> T getProperty(String name) {
    	Object property = null;
    	if (properties.containsKey(name))
			property = properties.get(name);
		else if (hasParent())
			property = parent.getProperty(name);
		return (T) property;
	}

    /**
     * Example: when the parent holds speed=2, setting 2 drops the local entry so the parent's
     * value shows through, while setting 3 stores an override.
     */
    public final void setProperty(String name, Object property) {
		if (hasParent() && Objects.equals(parent.getProperty(name), property))
			properties.remove(name);
		else properties.put(name, property);
    }
    
    public final String[] getPropertyNames() {
    	Set<String> keys;
    	if (hasParent()) {
    		keys = new HashSet<String>();
	    	keys.addAll(parent.properties.keySet());
	    	keys.addAll(properties.keySet());
		} else keys = properties.keySet();
		String[] array = new String[keys.size()];
		keys.toArray(array);
		return array;
	}

    final void removeProperty(String name) {
		properties.remove(name);
	}
    
    // true when a property of the parent is set locally as well
    public final boolean hasUnsetInheritedProperties() {
		if (hasParent())
			for (String name : parent.properties.keySet())
				if (!isUnset(name)) return true;
		return false;
	}
	
	/**
	 * SortIndex holds the parent id (-1 for none), sortKey holds this descriptor's id and label
	 * holds the class name; a parent id needs the node's prototype to hold a descriptor with that
	 * id.
	 */
	static ComponentDescriptor fromState(AssetMeta meta, SceneNode node) {
		int parentId = meta.getSortIndex();
		ComponentDescriptor cd;
		if (parentId != -1) cd = new ComponentDescriptor(findById(node.getPrototype(), parentId));
		else cd = new ComponentDescriptor(meta.getLabel());
		
		cd.setId(meta.getSortKey());
		for (String name : meta.getPropertyNames()) {
			Object property = meta.getProperty(name);
			cd.setProperty(name, property);
		}
		
		return cd;
	}
    
    private static ComponentDescriptor findById(SceneNode node, int id) {
		for (ComponentDescriptor descriptor : node.getDescriptors())
			if (descriptor.id == id) return descriptor;
		throw new IllegalStateException();
	}

	/**
	 * Writes only local values; inherited ones come back from the parent on load.
	 */
	public final void saveState(AssetMeta meta) {
        int parentKey = parent != null ? parent.id : -1;
		meta.setSortKey(id);
        meta.setSortIndex(parentKey);
        meta.setLabel(className);
        for (Map.Entry<String, Object> entry : properties.entrySet())
			meta.setProperty(entry.getKey(), entry.getValue());
    }
	
	@Override
	public final Object clone() throws CloneNotSupportedException {
		return copy();
	}
}
