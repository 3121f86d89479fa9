/*
 * Nested field group for bindings of ILight; it adds nothing to ComplexField.
 */
package ixledex.editor.gl.level.component;

import com.ixledex.light.ILight;

final class LightField extends ComplexField<ILight> {
    public LightField(ComponentPanel panel, FieldBinding<ILight> source) {
        super(panel, source);
    }
}
