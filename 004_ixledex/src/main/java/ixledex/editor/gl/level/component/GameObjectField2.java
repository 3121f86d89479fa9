/*
 * Binds a GameObject field to an editor widget that picks a scene node. The raw value holds a
 * SceneNode, and initField resolves it through the binding owner's findInstanceOf and stores that
 * node's GameObject as the field value. Widget edits go through writeValue, which wraps the raw
 * update and re-initialisation in beforeChange/afterChange. createWidget must run before
 * onExternalSet, because onExternalSet writes into the widget that createWidget builds.
 */
package ixledex.editor.gl.level.component;

import app.SceneNode;

import ixledex.editor.gl.level.gameobject.GameObjectWidget;

import com.ixledex.gamekit.GameObject;
import com.ixledex.io.event.ChangeEvent;
import com.ixledex.opengl.IGLApi;
import com.ixledex.ui.widget.Widget;

final class GameObjectField2 implements FieldControl {
    private final FieldBinding<GameObject> objectField;

    @Override
    public final void initField() {
        if (objectField.hasValue()) {
            // !!! NOTE: Here we use a utility funciton to convert editor gameObject to gameKit gameObject
            GameObject gameObject = toGameObject(readValue());
            objectField.setValue(gameObject);
        }
    }

    private SceneNode readValue() {
        SceneNode node = (SceneNode) objectField.getRawValue();
        return objectField.owner.findInstanceOf(node);
    }

    /**
     * A null node gives a null GameObject, so an empty pick clears the field value.
     */
    private GameObject toGameObject(SceneNode node) {
        GameObject gameObject = null;
        if (node != null) {
            gameObject = node.getGameObject();
        }
        return gameObject;
    }

    private void writeValue(SceneNode node) {
        // Compares by reference the GameObject the node would yield against the current value.
        // Picking the same object, or null while the value is already null, changes nothing.
        if (toGameObject(node) != objectField.getValue()) {
            objectField.beforeChange();
            // On the opposite, we convert gameKit gameObject to editor gameObject instance
            objectField.setRawValue(node);
            initField();
            objectField.afterChange();
        }
    }

    public GameObjectField2(FieldBinding<GameObject> objectField) {
        this.objectField = objectField;
    }

    //
    // editor components

    private GameObjectWidget widget;

    @Override
    public final Widget createWidget() {
        widget = new GameObjectWidget();

        widget.init(objectField.getEditor(), objectField.getEditor().getCurrentLevel(), true);
        widget.addChangeListener((ChangeEvent event) -> {
            // The change is written back only while the widget reports that its value is
            // adjusting.
            if (widget.isValueAdjusting()) {
                writeValue(widget.get());
            }
        });
        onExternalSet();
        return widget;
    }

    @Override
    public final void onExternalSet() {
        widget.set(readValue());
    }

    @Override
    public final void destroy(IGLApi GL) {
        // do nothing
    }
}
