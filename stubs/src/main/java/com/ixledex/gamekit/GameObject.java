// Stand-in for the engine's com.ixledex.gamekit.GameObject: a node of a game's scene graph with a name, a local
// transform, active/visible flags, children and components (one slot per kind, lists for the rest).
package com.ixledex.gamekit;

import com.ixledex.gamekit.component.AnimationComponent;
import com.ixledex.gamekit.component.CameraComponent;
import com.ixledex.gamekit.component.ICollisionComponent;
import com.ixledex.gamekit.component.IComponent;
import com.ixledex.gamekit.component.IConstraintComponent;
import com.ixledex.gamekit.component.RenderableComponent;
import com.ixledex.gamekit.component.RigidBodyComponent;
import com.ixledex.gamekit.component.ScriptComponent;
import com.ixledex.gamekit.component.UiComponent;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.util.Array;
import com.ixledex.util.ITree;

public class GameObject implements ITree<GameObject>
{
    public RenderableComponent renderable;
    public ICollisionComponent collision;
    public RigidBodyComponent rigidBody;
    public AnimationComponent animation;
    public CameraComponent camera;
    public UiComponent ui;
    public final Array<IConstraintComponent> constraints = new Array<>();
    public final Array<ScriptComponent> scripts = new Array<>();
    public final Array<IComponent> otherComponents = new Array<>();

    private String name = "";
    private GameObject parent;
    private final Array<GameObject> children = new Array<>();
    private final Transform transform = new Transform();
    private boolean nodeActive = true;
    private boolean nodeVisible = true;
    private boolean destroyed;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    // Tree

    public GameObject getParent()
    {
        return parent;
    }

    @Override
    public int getNumChilds()
    {
        return children.size();
    }

    @Override
    public GameObject getChild(int index)
    {
        return children.get(index);
    }

    /** Moves the game object under this one. */
    @Override
    public void addChild(Object child)
    {
        GameObject object = (GameObject) child;
        if (object.parent != null) object.parent.removeChild(object);
        object.parent = this;
        children.add(object);
    }

    public boolean removeChild(GameObject child)
    {
        if (!children.remove(child)) return false;
        child.parent = null;
        return true;
    }

    public void removeChilds()
    {
        for (GameObject child : children) child.parent = null;
        children.clear();
    }

    // Flags

    public boolean isNodeActive()
    {
        return nodeActive;
    }

    public void setNodeActive(boolean active)
    {
        nodeActive = active;
    }

    /** Active when this node and all its parents are. */
    public boolean isActive()
    {
        return nodeActive && (parent == null || parent.isActive());
    }

    public boolean isNodeVisible()
    {
        return nodeVisible;
    }

    public void setNodeVisible(boolean visible)
    {
        nodeVisible = visible;
    }

    /** Visible when this node and all its parents are. */
    public boolean isVisible()
    {
        return nodeVisible && (parent == null || parent.isVisible());
    }

    /** Whether the object was set up (components initialised); false once destroyed. */
    public boolean isReady()
    {
        return !destroyed;
    }

    // Transform

    public Transform getTransform(Transform dest)
    {
        return dest.set(transform);
    }

    public void setTransform(Transform transform)
    {
        this.transform.set(transform);
    }

    /** The transform in the world: the parents' transforms times the local one. */
    public Transform getWorldTransform(Transform dest)
    {
        if (parent == null) return dest.set(transform);
        Transform world = parent.getWorldTransform(new Transform());
        return dest.multiply(world, transform);
    }

    public Mat4x4 getWorldMatrix(Mat4x4 dest)
    {
        return getWorldTransform(new Transform()).getMatrix(dest);
    }

    /** Brings world data up to date with the local data; nothing is cached here. */
    public void synchronize()
    {
    }

    // Components

    /** Puts the component in the slot of its kind (or its list) and initialises it. */
    public void addComponent(IComponent component)
    {
        if (component == null) return;
        if (component instanceof RenderableComponent) renderable = (RenderableComponent) component;
        else if (component instanceof ICollisionComponent) collision = (ICollisionComponent) component;
        else if (component instanceof RigidBodyComponent) rigidBody = (RigidBodyComponent) component;
        else if (component instanceof AnimationComponent) animation = (AnimationComponent) component;
        else if (component instanceof CameraComponent) camera = (CameraComponent) component;
        else if (component instanceof UiComponent) ui = (UiComponent) component;
        else if (component instanceof IConstraintComponent) constraints.add((IConstraintComponent) component);
        else if (component instanceof ScriptComponent) scripts.add((ScriptComponent) component);
        else otherComponents.add(component);
        component.init(this);
    }

    /** Takes the component out of its slot or list and destroys it; null does nothing. */
    public void removeComponent(IComponent component)
    {
        if (component == null) return;
        if (renderable == component) renderable = null;
        else if (collision == component) collision = null;
        else if (rigidBody == component) rigidBody = null;
        else if (animation == component) animation = null;
        else if (camera == component) camera = null;
        else if (ui == component) ui = null;
        else if (!constraints.remove(component) && !scripts.remove(component) && !otherComponents.remove(component)) return;
        component.onDestroy();
    }

    /** All the components, slots first. */
    public Array<IComponent> getComponents()
    {
        Array<IComponent> all = new Array<>();
        for (IComponent c : new IComponent[] {renderable, collision, rigidBody, animation, camera, ui})
            if (c != null) all.add(c);
        all.addAll(constraints);
        all.addAll(scripts);
        all.addAll(otherComponents);
        return all;
    }

    /** Adds the components that are instances of the class to dest and returns dest. */
    public <T> Array<T> getComponents(Class<T> type, Array<T> dest)
    {
        for (IComponent c : getComponents())
            if (type.isInstance(c)) dest.add(type.cast(c));
        return dest;
    }

    /** Adds the components implementing the interface to dest and returns dest. */
    public <T> Array<T> getComponentsFromInterface(Class<T> type, Array<T> dest)
    {
        return getComponents(type, dest);
    }

    /** Destroys the components and this object's subtree at once, and detaches it from its parent. */
    public void destroyNow()
    {
        for (GameObject child : new Array<>(children)) child.destroyNow();
        for (IComponent c : getComponents()) removeComponent(c);
        if (parent != null) parent.removeChild(this);
        destroyed = true;
    }
}
