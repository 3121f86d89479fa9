/*
 * Edits a string field through a text field. User edits go through the change listener into the
 * binding's raw value, after which initField copies the raw value into the binding's value.
 * onExternalSet shows the raw value when the binding has one and the binding's value otherwise.
 */
package ixledex.editor.gl.level.component;

import com.ixledex.opengl.IGLApi;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.Widget;

import java.util.Objects;

final class StringFieldEditor implements FieldControl {
    private final FieldBinding<String> binding;
    private TextField textField;

    StringFieldEditor(FieldBinding<String> binding) {
        this.binding = binding;
    }

    @Override
    public final void initField() {
        String value;
        // A null raw value leaves the current value as it is.
        if ((value = (String) binding.getRawValue()) != null) {
            binding.setValue(value);
        }
    }

    /**
     * Same comparison and update order as the text field listener.
     */
    private void applyValue(String value) {
        if (!Objects.equals(value, binding.getValue())) {
            binding.beforeChange();
            binding.setRawValue(value);
            initField();
            binding.afterChange();
        }
    }

    @Override
    public final Widget createWidget() {
        this.textField = new TextField();
        this.textField.addChangeListener(event -> {
            if (textField.isValueAdjusting()) {
                // An empty text field stands for no value
                String text;
                if ((text = textField.getText()) != null && text.length() == 0) {
                    text = null;
                }
                String value = text;
                StringFieldEditor editor = this;
                // Equal values, including null against null, skip the update, so beforeChange and
                // afterChange are not called.
                if (!Objects.equals(value, editor.binding.getValue())) {
                    editor.binding.beforeChange();
                    editor.binding.setRawValue(value);
                    editor.initField();
                    editor.binding.afterChange();
                }
            }
        });
        // Needs textField assigned above, since onExternalSet writes into it.
        onExternalSet();
        return this.textField;
    }

    @Override
    public final void onExternalSet() {
        String value;
        if (binding.hasValue()) {
            value = (String) binding.getRawValue();
        } else {
            value = binding.getValue();
        }
        this.textField.setText(value);
    }

    @Override
    public final void destroy(IGLApi api) {
    }
}
