/*
 * Binds a Vec3i field to an integer vector widget. initField copies a non-null raw vector into the
 * binding's existing value object. A user edit that differs from the value is written into that
 * object, set as the raw value and announced with notifyChanged between beforeChange and
 * afterChange. onExternalSet builds a new Vec3i for the widget from the raw value when present,
 * else from the value.
 */
package ixledex.editor.gl.level.component;

import ixledex.tool.plugin.ui.widget.ChangeListener2;
import ixledex.tool.ui.widget.Vec3iField;

import com.ixledex.math.Vec3i;
import com.ixledex.opengl.IGLApi;
import com.ixledex.ui.widget.Widget;

import java.util.Objects;

final class Vec3iFieldEditor implements FieldControl {
    private final FieldBinding<Vec3i> binding;
    private Vec3iField vectorField;

    Vec3iFieldEditor(FieldBinding<Vec3i> binding) {
        this.binding = binding;
    }

    @Override
    public final void initField() {
        Vec3i vec3i;
        // With a null raw value the value object keeps its previous components.
        if ((vec3i = (Vec3i) binding.getRawValue()) != null) {
            binding.getValue().set(vec3i);
        }
    }

    private void applyVector(Vec3i vec3i) {
        Vec3i current = binding.getValue();
        // Objects.equals means an identical vector causes no change calls at all.
        if (!Objects.equals(vec3i, current)) {
            binding.beforeChange();
            current.set(vec3i);
            binding.setRawValue(current);
            binding.notifyChanged();
            binding.afterChange();
        }
    }

    @Override
    public final Widget createWidget() {
        this.vectorField = new Vec3iField();
        this.vectorField.addChangeEventListener(new ChangeListener2() {
            @Override
            public final void beforeChange() {
            }

            @Override
            public final void afterChange() {
                if (vectorField.isValueAdjusting()) {
                    Vec3i vector = vectorField.getVector();
                    applyVector(vector);
                }
            }
        });
        // vectorField is assigned first, because onExternalSet writes into it.
        onExternalSet();
        return this.vectorField;
    }

    @Override
    public final void onExternalSet() {
        Vec3i vec3i = new Vec3i();
        if (binding.hasValue()) {
            vec3i.set((Vec3i) binding.getRawValue());
        } else {
            vec3i.set(binding.getValue());
        }
        this.vectorField.setVector(vec3i);
    }

    @Override
    public final void destroy(IGLApi api) {
    }
}
