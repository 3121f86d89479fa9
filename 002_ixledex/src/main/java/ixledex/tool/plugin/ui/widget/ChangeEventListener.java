package ixledex.tool.plugin.ui.widget;

/**
 * Told around a user edit of a field: beforeChange runs before the new value is stored, afterChange
 * once it is stored and the change listeners ran.
 */
public interface ChangeEventListener {

	/**
	 * The old value is still in place when this runs.
	 */
	void beforeChange();

	void afterChange();
}
