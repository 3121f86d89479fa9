package ixledex.tool.plugin.ui.widget;

/**
 * The name 004's widgets and editors give the field-edit listener (beforeChange, afterChange) that
 * 002 declares as {@link ChangeEventListener}, so a ChangeListener2 can be given wherever a
 * ChangeEventListener is taken.
 */
public interface ChangeListener2 extends ChangeEventListener {
}
