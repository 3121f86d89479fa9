/*
 * Script component that names a user script class, loads it through a ResourceClassLoader and
 * forwards update calls to a lazily created instance of it. configure supplies the group node,
 * loader and resolver, and it must run before the first update with a class name set, because
 * creating the instance uses the loader. The other lifecycle and sensor callbacks here are empty,
 * so only update reaches the loaded script.
 */
package app;

import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.annotation.SerializableField;
import com.ixledex.gamekit.component.ISensorListener;
import com.ixledex.gamekit.component.ScriptComponent;
import com.ixledex.io.input.IInput;

public class ScriptBehaviour extends ScriptComponent implements ISensorListener {
	private static String CLASS_NAME_KEY = "className";
	@SerializableField("Class")
	public ComponentType className;
	private ResourceClassLoader classLoader;
	private NameResolver resolver;
	private SceneNode group;
	private ScriptComponent host;

	public ScriptBehaviour() {
	}

	public final void configure(SceneNode group, ResourceClassLoader classLoader, NameResolver resolver) {
		this.group = group;
		this.classLoader = classLoader;
		this.resolver = resolver;
	}

	public final String getClassName() {
		// Null when no class type has been chosen, and update then does nothing.
		return className != null ? className.value : null;
	}

	private Class<? extends ScriptComponent> getScriptClass() {
		try {
			// The loaded class must extend ScriptComponent, otherwise asSubclass throws
			// ClassCastException. A missing class is rethrown as IllegalStateException.
			return classLoader.loadClass(getClassName()).asSubclass(ScriptComponent.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public final void detach() {
		this.host = null;
		this.host = null;
		// After dropping the script instance, the group node is asked to replace this component
		// with null.
		this.group.replaceComponent(this, null, null);
	}

	/** The script of the class named, made from the project's class loader at its first use. */
	private ScriptComponent getHost() {
		if (host == null && getClassName() != null) {
			try {
				// The script class needs an accessible no-argument constructor, and reflection
				// failures surface as IllegalStateException.
				host = getScriptClass().getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			// Runs once per created instance, binding the script to this component's game object.
			host.init(getGameObject());
		}
		return host;
	}

	public void onActivate() {
	}

	public void onDeactivate() {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public void init() {
	}

	public void start() {
	}

	public void updateStep(long deltaMs) {
	}

	public void processInputs(IInput inputs) {
	}

	public void update(long deltaMs) {
		// getHost creates the instance on first use, so update is the call that triggers loading.
		if (getHost() != null) host.update(deltaMs);
	}

	public void updateEnd(long deltaMs) {
	}

	public void onEnter(GameObject other) {
	}

	public void onExit(GameObject other) {
	}
	
	public interface NameResolver {
		String resolve(String name);
	}
}
