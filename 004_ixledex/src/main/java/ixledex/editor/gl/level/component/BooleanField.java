/*
 * Ties a checkbox to a boolean binding that holds both a raw value and a typed value. A toggle
 * made while the checkbox reports isValueAdjusting goes to applyValue, which writes the raw value
 * and re-derives the typed value between beforeChange and afterChange. onExternalSet copies the
 * binding's state into the checkbox, so createWidget must run first.
 */
package ixledex.editor.gl.level.component;

import com.ixledex.opengl.IGLApi;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.Widget;

final class BooleanField implements FieldControl {

    private final FieldBinding<Boolean> binding;
    private CheckBox checkBox;

    @Override
    public final void initField() {
        // A null raw value leaves the typed value as it was.
        Boolean value = (Boolean) binding.getRawValue();
        if (value != null) {
            binding.setValue(value);
        }

    }

    private void applyValue(boolean value) {
        if (value != binding.getValue()) {
            binding.beforeChange();
            binding.setRawValue(value);
            // Re-derives the typed value from the raw value just written, so both agree when
            // afterChange runs.
            initField();
            binding.afterChange();
        }
    }

    @Override
    public final Widget createWidget() {
        checkBox = new CheckBox();
        checkBox.addChangeListener(event -> {
            if (checkBox.isValueAdjusting()) {
                applyValue(checkBox.isSelected());
            }
        });
        onExternalSet();

        return checkBox;
    }

    @Override
    public final void onExternalSet() {
        boolean selected;
        if (binding.hasValue()) {
            Boolean value = (Boolean) binding.getRawValue();
            // A raw value that is present but null shows as unchecked.
            selected = value == null ? false : (boolean) value;

        } else {
            // Without a raw value the typed value is unboxed, so it has to be non-null on this
            // path.
            selected = (boolean) binding.getValue();
        }

        checkBox.setSelected(selected);
    }

    @Override
    public final void destroy(IGLApi api) {

    }

    public BooleanField(FieldBinding<Boolean> binding) {
        this.binding = binding;
    }
}
