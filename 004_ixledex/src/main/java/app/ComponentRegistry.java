/*
 * Creates one EditorHub and attaches every registered extension to it between attachAll and
 * detachAll. A flag records that period, so extensions added inside it are attached at once.
 * Component types are kept free of duplicates, and each real change is announced through the
 * editor's event dispatcher. Getters return fresh arrays.
 */
package app;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.EditorEventDispatcher;
import ixledex.editor.gl.level.ComponentView;

import com.ixledex.gamekit.component.IComponent;
import com.ixledex.util.Array;

/**
 * Keeps the attachable extensions, the registered component types and the component views.
 */
public final class ComponentRegistry {

    @Bound
    private BonzaiEditor editor;
    @Bound
    private AppContext context;

    private final EditorHub hub;
    private final Array<Class<? extends IComponent>> componentTypes = new Array();
    private final Array<ComponentView<?>> levels = new Array();
    private final Array<AttachableComponent> attachables;
    private boolean attached;

    public ComponentRegistry(BonzaiEditor editor) {
        // The @Bound fields are not assigned in this class; the instance is handed to the editor's
        // injector before the hub is built.
        editor.getInjector().inject(this);
        hub = new EditorHub(editor);
        attachables = new Array();
    }

    public final void attachAll() {
        // The flag is set first so that addAttachable attaches new entries at once. Entries
        // already attached are skipped, so a second attachAll attaches nothing twice.
        attached = true;
        for (AttachableComponent m : attachables) {
            if (!m.isAttached())
                m.attach(hub);
        }
    }

    public final void detachAll() {
        // Only attached entries are detached: a project that never opened, or whose plug-ins were
        // already unloaded, is closed without detaching them again.
        for (AttachableComponent m : attachables) {
            if (m.isAttached())
                m.detach();
        }
        hub.closeAll();
        attached = false;
    }

    public final void addAttachable(Class<? extends AttachableComponent> attachable) {
        AttachableComponent m = null;
        try {
            // Class.newInstance needs an accessible no-argument constructor. Any failure,
            // including one thrown by that constructor, is shown on the HUD and the class is not
            // added.
            m = attachable.newInstance();
        } catch (Throwable t) {
            context.getHud().showErrorWithContext((Object) null, t);
            return;
        }
        attachables.add(m);
        if (attached) {
            m.attach(hub);
        }
    }

    public final void registerComponentType(Class<? extends IComponent> componentType) {
        // A type already present sends no event, so GameObjectComponents listeners only hear of
        // real changes.
        if (!componentTypes.contains(componentType)) {
            componentTypes.add(componentType);
            editor.getEventDispatcher().dispatch(EditorEventDispatcher.ProjectState.GameObjectComponents);
        }
    }

    public final void unregisterComponentType(Class<? extends IComponent> componentType) {
        if (componentTypes.contains(componentType)) {
            componentTypes.remove(componentType);
            editor.getEventDispatcher().dispatch(EditorEventDispatcher.ProjectState.GameObjectComponents);
        }
    }

    public final Class<? extends IComponent>[] getComponentTypes() {
        // Sized to the current count, the array is a snapshot that later registrations do not
        // alter.
        Class<? extends IComponent>[] array = new Class[componentTypes.size()];
        componentTypes.toArray(array);
        return array;
    }

    public final void addLevel(ComponentView<?> level) {
        levels.add(level);
    }

    public final void removeLevel(ComponentView<?> level) {
        levels.remove(level);
    }

    public final ComponentView<?>[] getLevels() {
        ComponentView<?>[] array = new ComponentView[levels.size()];
        levels.toArray(array);
        return array;
    }
}
