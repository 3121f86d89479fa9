/*
 * Edits a Vec3 field through a three-component widget. The binding's value object is updated in
 * place: initField copies the raw vector into it, and a user edit writes into it and passes it as
 * the new raw value. The widget always receives a fresh Vec3, filled from the raw value, or from
 * the value when there is no raw value.
 */
package ixledex.editor.gl.level.component;

import ixledex.tool.plugin.ui.widget.ChangeListener2;
import ixledex.tool.plugin.ui.widget.math.Vec3Field;

import com.ixledex.math.Vec3;
import com.ixledex.opengl.IGLApi;
import com.ixledex.ui.widget.Widget;

import java.util.Objects;

final class Vec3FieldEditor implements FieldControl {
    private final FieldBinding<Vec3> binding;
    private Vec3Field vectorField;

    Vec3FieldEditor(FieldBinding<Vec3> binding) {
        this.binding = binding;
    }

    @Override
    public final void initField() {
        Vec3 vec;
        if ((vec = (Vec3) binding.getRawValue()) != null) {
            binding.getValue().set(vec);
        }
    }

    private void applyVector(Vec3 vec) {
        Vec3 current = binding.getValue();
        if (!Objects.equals(vec, current)) {
            binding.beforeChange();
            current.set(vec);
            // notifyChanged is used here instead of initField, since the value object already
            // holds the new components.
            binding.setRawValue(current);
            binding.notifyChanged();
            binding.afterChange();
        }
    }

    @Override
    public final Widget createWidget() {
        this.vectorField = new Vec3Field();
        this.vectorField.addChangeEventListener(new ChangeListener2() {
            @Override
            public final void beforeChange() {
            }

            @Override
            public final void afterChange() {
                // Edits are applied only after the widget's change, and only while it reports
                // value adjusting.
                if (vectorField.isValueAdjusting()) {
                    Vec3 vector = vectorField.getVector();
                    applyVector(vector);
                }
            }
        });
        onExternalSet();
        return this.vectorField;
    }

    @Override
    public final void onExternalSet() {
        Vec3 vec = new Vec3();
        if (binding.hasValue()) {
            vec.set((Vec3) binding.getRawValue());
        } else {
            vec.set(binding.getValue());
        }
        this.vectorField.setVector(vec);
    }

    @Override
    public final void destroy(IGLApi api) {
    }
}
