package app;

import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.annotation.SerializableField;
import com.ixledex.gamekit.component.ISensorListener;
import com.ixledex.gamekit.component.ScriptComponent;
import com.ixledex.io.input.IInput;

public class ScriptBehaviour extends ScriptComponent implements ISensorListener {
	/**
	 * The value is defined here but is not used by any method of this class.
	 */
	private static String CLASS_NAME_KEY = "className";
	@SerializableField("Class")
	private ComponentType scriptClass;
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

	private String getClassName() {
		return null;
	}

	private Class<? extends ScriptComponent> getScriptClass() {
		return null;
	}

	public final void detach() {
		this.host = null;
		// Removes this behaviour from its group; configure must have run first, or group is null
		// and this throws.
		this.host = null;
		this.group.replaceComponent(this, null, null);
	}

	private ScriptComponent getHost() {
		return null;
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
