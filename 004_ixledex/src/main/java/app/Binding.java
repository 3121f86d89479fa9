/*
 * Holds a settable scene-node target and a name. copy and clone both return a new Binding that
 * shares the same target node reference and name, so the node itself is not duplicated.
 */
package app;

public final class Binding {
	private SceneNode target;
	private String name;

	public Binding() {
	}

	private Binding(SceneNode targetObject, String name) {
		this.target = targetObject;
		this.name = name;
	}

	public final Binding copy() {
		return new Binding(this.target, this.name);
	}

	public final SceneNode getTarget() {
		return this.target;
	}

	public final void setTarget(SceneNode targetObject) {
		this.target = targetObject;
	}

	public final String getName() {
		return this.name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	@Override
	public final Object clone() throws CloneNotSupportedException {
		return copy();
	}
}
