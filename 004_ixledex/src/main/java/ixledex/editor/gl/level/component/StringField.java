/*
 * Edits a text value that the binding keeps as a string in its raw value and as a ComponentType
 * wrapping it in its typed value. User edits pass through applyText, which stores the text and
 * rebuilds the wrapper between beforeChange and afterChange. A reload button only fires
 * notifyChanged. When the world model has no script classpath at the time the widget is created, a
 * clickable hint calls refreshEditors, and each edit or reload hides the hint once a classpath is
 * set. The constructor registers the instance with the editor's application.
 */
package ixledex.editor.gl.level.component;

import app.AppContext;
import app.ComponentType;
import app.Bound;
import app.ProjectPanels;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.EditorSettings;
import ixledex.editor.EditorText;

import com.ixledex.font.Anchor;
import com.ixledex.opengl.IGLApi;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.ui.widget.Button;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.Widget;

import java.util.Objects;

final class StringField implements FieldControl {

    @Bound
    private AppContext context;

    @Bound
    private BonzaiEditor editor;

    @Bound
    private ProjectPanels scriptActions;

    private final FieldBinding<ComponentType> binding;
    private TextField textField;

    public StringField(FieldBinding<ComponentType> binding) {
        this.binding = binding;
        binding.getEditor().getApplication().register(this);
    }

    @Override
    public final void initField() {
        // A null raw value leaves the previous ComponentType in place, so clearing the field
        // changes only the raw value.
        String value = (String) binding.getRawValue();
        if (value != null) {
            binding.setValue(new ComponentType(value));
        }
    }

    private void applyText(ComponentType text) {
        // Compares using ComponentType equality, with null equal only to null.
        if (!Objects.equals(text, binding.getValue())) {
            binding.beforeChange();
            // A cleared text field passes null here, which clears the raw value.
            binding.setRawValue(text != null ? text.value : null);
            initField();
            binding.afterChange();
        }
    }

    @Override
    public final Widget createWidget() {
        Label scriptClasspathHint;
        // The hint is created only here. If a classpath exists when the widget is built, no hint
        // is added at all, even if the classpath is later cleared.
        if (binding.getEditor().getWorldModel().getScriptClasspath() == null) {
            scriptClasspathHint = new Label();
            scriptClasspathHint.setStyle("labelWithButton-default");
            scriptClasspathHint.setText(EditorText.scriptClasspathSet.getText());
            scriptClasspathHint.addActionListener(event -> {
                scriptActions.refreshEditors();
            });
            Constraint constraint;
            (constraint = scriptClasspathHint.getConstraint()).gridY = -1;
            constraint.gridWidth = 2;
            constraint.fillWidth = true;
            constraint.anchor = Anchor.Left;

        } else {
            scriptClasspathHint = null;
        }

        textField = new TextField();
        textField.addChangeListener(event -> {
            if (textField.isValueAdjusting()) {
                String newText = textField.getText();
                ComponentType newString = newText != null ? new ComponentType(newText) : null;
                applyText(newString);
                updateClasspathHint(scriptClasspathHint);
            }
        });

        Constraint constraint;
        (constraint = textField.getConstraint()).fillWidth = true;
        constraint.fillHeight = true;
        constraint.weightX = 1.0F;
        Button reloadButton;
        (reloadButton = new Button()).setStyle(null);
        reloadButton.setInsets(0, 0, 0, 0);
        // Loads the normal and hover images at 24 by 24 pixels.
        reloadButton.setBackground(context.getSpriteLoader().load("/ixledex/editor/gl/level/component/reload.png", 24, 24));
        reloadButton.setBackgroundOver(context.getSpriteLoader().load("/ixledex/editor/gl/level/component/reload-over.png", 24, 24));
        reloadButton.setAutoPack(true);
        reloadButton.addActionListener(event -> {
            // Reload fires the change notice again without changing the value, then rechecks the
            // hint.
            binding.notifyChanged();
            updateClasspathHint(scriptClasspathHint);
        });

        (constraint = reloadButton.getConstraint()).gridX = 1;
        constraint.anchor = Anchor.Center;

        Panel fieldWidget;
        (fieldWidget = new Panel()).setInsets(0, 0, 0, 0);
        fieldWidget.setLayout(new GridLayout());
        fieldWidget.add(textField);
        fieldWidget.add(reloadButton);

        if (scriptClasspathHint != null) {
            fieldWidget.add(scriptClasspathHint);
        }

        // Shows the binding's current text now that textField exists.
        onExternalSet();
        return fieldWidget;
    }

    @Override
    public final void onExternalSet() {
        String text;
        if (binding.hasValue()) {
            // When a raw value is present it is shown, even if null; otherwise the typed value's
            // text is shown, or nothing when that is null.
            text = (String) binding.getRawValue();

        } else {
            ComponentType value = binding.getValue();
            text = value != null ? value.value : null;
        }

        textField.setText(text);
    }

    private void updateClasspathHint(Label scriptClasspathHint) {
        EditorSettings settings = binding.getEditor().getWorldModel();
        if (scriptClasspathHint != null) {
            // Visibility follows the current classpath, so the hint shows again if the classpath
            // is cleared.
            scriptClasspathHint.setVisible(settings.getScriptClasspath() == null);
        }

    }

    @Override
    public final void destroy(IGLApi api) {

    }
}
