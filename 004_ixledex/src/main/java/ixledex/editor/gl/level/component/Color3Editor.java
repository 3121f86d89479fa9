/*
 * Ties a three-component color picker to a binding whose typed value is a Color3 object that is
 * updated in place. A picker change made while it reports isValueAdjusting goes to applyColor,
 * which copies the color into the typed object, stores that same object as the raw value, and
 * fires notifyChanged between beforeChange and afterChange. onExternalSet needs createWidget to
 * have built the picker first.
 */
package ixledex.editor.gl.level.component;

import ixledex.tool.plugin.ui.widget.ChangeListener2;
import ixledex.tool.plugin.ui.widget.math.Color3Field;

import com.ixledex.math.Color3;
import com.ixledex.opengl.IGLApi;
import com.ixledex.ui.widget.Widget;

import java.util.Objects;

final class Color3Editor implements FieldControl {

    private final FieldBinding<Color3> binding;
    private Color3Field colorField;

    @Override
    public final void initField() {
        Color3 color = (Color3) binding.getRawValue();
        if (color != null) {
            // Copies into the existing typed object rather than replacing it.
            binding.getValue().set(color);
        }
    }

    private void applyColor(Color3 color3) {
        Color3 c = binding.getValue();
        // A picked color equal to the current one records no change.
        if (!Objects.equals(color3, c)) {
            binding.beforeChange();
            c.set(color3);
            // From here on, the raw value and the typed value are the same object.
            binding.setRawValue(c);
            binding.notifyChanged();
            binding.afterChange();
        }
    }

    @Override
    public final Widget createWidget() {
        colorField = new Color3Field();
        colorField.addChangeEventListener(new ChangeListener2() {
            @Override
            public final void beforeChange() {
            }

            @Override
            public final void afterChange() {
                if (colorField.isValueAdjusting()) {
                    Color3 color = colorField.getColor();
                    applyColor(color);
                }

            }
        });
        onExternalSet();
        return colorField;
    }

    @Override
    public final void onExternalSet() {
        // The picker gets a fresh Color3, never the binding's own object.
        Color3 color = new Color3();
        if (binding.hasValue()) {
            color.set((Color3) binding.getRawValue());

        } else {
            color.set(binding.getValue());
        }
        colorField.setColor(color);
    }

    @Override
    public final void destroy(IGLApi api) {

    }

    public Color3Editor(FieldBinding<Color3> binding) {
        this.binding = binding;
    }
}
