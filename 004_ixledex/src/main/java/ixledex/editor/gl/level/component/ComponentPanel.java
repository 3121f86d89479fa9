/*
 * Lists the fields of one component on a scene node as label and widget rows. Each field gets a
 * binding from FieldFactory, and rows whose binding is not external get a context menu that
 * reverts the field to its default. Edits open a step on the history handle in beforeChange,
 * afterChange hands off to the game object editor, and onChangeReset cancels the step.
 */
package ixledex.editor.gl.level.component;

import app.ComponentDescriptor;
import app.ComponentType;
import app.Bound;
import app.SceneNode;
import app.ScriptBehaviour;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.EditorText;
import ixledex.editor.gl.versioning.history.SaveGuard;
import ixledex.editor.ui.screen.editor.EditorScreen;
import ixledex.tool.plugin.ui.widget.ChangeEventListener;

import com.ixledex.gamekit.component.IComponent;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.MenuPopup;
import com.ixledex.util.Array;

public final class ComponentPanel extends FieldContainer implements ChangeEventListener {
    @Bound
    private EditorScreen editorScreen;
    private final SceneNode editorData;
    private final ComponentDescriptor component;
    private final Class<? extends IComponent> componentType;
    private final SaveGuard history;
    private final String label;

    public ComponentPanel(BonzaiEditor editor, SceneNode editorData, ComponentDescriptor component) {
        super(editor);
        this.editorData = editorData;
        this.component = component;
        this.componentType = component.getComponentClass();
        this.history = editor.newHistoryHandle();
        // Cached once, so toString reflects the component's text at construction.
        this.label = component.toString();
        // Last step, because collectFields and addField use the fields assigned above.
        rebuild();
    }

    @Override public final String toString() {
        return label;
    }

    @Override
    final Array<FieldDescriptor> collectFields() {
        Array array;
        (array = new Array()).addAll(extractFields(componentType));
        if (componentType == ScriptBehaviour.class) {
            editorData.getComponent(component);
        }
        return array;
    }

    @Override
    final void addField(FieldDescriptor descriptor) {
        FieldBinding binding = FieldFactory.createBinding(this, editor, editorData, component, descriptor);
        FieldRow row = addRow(binding);
        if (!binding.isExternal()) {
            Menu menu;
            (menu = new Menu()).setTextObject(EditorText.revertToDefault);
            menu.addActionListener(event -> {
                // afterChange is called whether or not anything was reset; the row is refreshed
                // only when resetOverride reports a change.
                beforeChange();
                if (editorData.resetOverride(component, descriptor.getName())) {
                    row.refresh();
                }
                afterChange();
            });
            MenuPopup popup;
            (popup = new MenuPopup()).add(menu);
            row.label.setMenuPopup(popup);
        }
        row.updateVisibility();
        binding.setListener((FieldListener) control -> {
            // A writable field of ComponentType re-initializes the component through
            // ComponentFieldUtil; every change then re-evaluates this row's visibility.
            if (!descriptor.readOnly && descriptor.getType() == ComponentType.class) {
                editorData.getComponent(component);
                ComponentFieldUtil.initOne(editor, editorData, component);
            }
            row.updateVisibility();
        });
    }

    /**
     * Re-runs initField only on rows whose control is a CollisionShapeField; other rows are left
     * alone.
     */
    public final void syncCollision() {
        for (FieldRow row : entries) {
            FieldControl control;
            if ((control = row.binding.getField()) instanceof CollisionShapeField) {
                ((CollisionShapeField) control).initField();
            }
        }
    }

    public final ComponentDescriptor getComponent() {
        return component;
    }

    public final void onChangeReset() {
        history.cancel();
    }

    @Override
    public final void beforeChange() {
        history.begin();
    }

    @Override
    public final void afterChange() {
        editorScreen.getGameObjectEditor().afterChange();
    }
}
