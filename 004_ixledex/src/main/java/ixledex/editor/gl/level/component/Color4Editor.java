/*
 * Binds a four-component color picker to a binding whose typed value is a Color4 object that is
 * changed in place, not replaced. A picker change made while it reports isValueAdjusting reaches
 * applyColor, which writes the color into the typed object, stores that object as the raw value,
 * and calls notifyChanged inside a beforeChange and afterChange pair. onExternalSet reads the
 * picker field, so it works only after createWidget.
 */
package ixledex.editor.gl.level.component;

import ixledex.tool.plugin.ui.widget.ChangeListener2;
import ixledex.tool.plugin.ui.widget.math.Color4Field;

import com.ixledex.math.Color4;
import com.ixledex.opengl.IGLApi;
import com.ixledex.ui.widget.Widget;

import java.util.Objects;

final class Color4Editor implements FieldControl {

    private final FieldBinding<Color4> binding;
    private Color4Field colorField;

    @Override
    public final void initField() {
        Color4 color = (Color4) binding.getRawValue();
        if (color != null) {
            // The typed object is overwritten in place, so anything holding it sees the new color.
            binding.getValue().set(color);
        }
    }

    private void applyColor(Color4 color4) {
        Color4 c = binding.getValue();
        // Equal colors are skipped, so no change is recorded for them.
        if (!Objects.equals(color4, c)) {
            binding.beforeChange();
            c.set(color4);
            // Raw and typed values now refer to the same Color4 instance.
            binding.setRawValue(c);
            binding.notifyChanged();
            binding.afterChange();
        }
    }

    @Override
    public final Widget createWidget() {
        colorField = new Color4Field();
        colorField.addChangeEventListener(
                new ChangeListener2() {
                    @Override
                    public final void beforeChange() {
                    }

                    @Override
                    public final void afterChange() {
                        if (colorField.isValueAdjusting()) {
                            Color4 color = colorField.getColor();
                            applyColor(color);
                        }
                    }
                });
        onExternalSet();
        return colorField;
    }

    @Override
    public final void onExternalSet() {
        // A fresh Color4 is handed to the picker, so it never holds the binding's own instance.
        Color4 color = new Color4();
        if (binding.hasValue()) {
            color.set((Color4) binding.getRawValue());

        } else {
            color.set(binding.getValue());
        }
        colorField.setColor(color);
    }

    @Override
    public final void destroy(IGLApi api) {

    }
    
    public Color4Editor(FieldBinding<Color4> binding) {
        this.binding = binding;
    }
}
