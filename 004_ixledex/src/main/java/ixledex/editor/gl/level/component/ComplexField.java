/*
 * Shows the fields of the bound value's type as a nested grid, each row bound through a child
 * binding of the source; the container itself is the widget and has no value to initialize or
 * refresh.
 */
package ixledex.editor.gl.level.component;

import com.ixledex.ui.widget.Widget;
import com.ixledex.util.Array;

class ComplexField<T> extends FieldContainer implements FieldControl {
    private final ComponentPanel panel;
    private final FieldBinding<T> source;

    ComplexField(ComponentPanel panel, FieldBinding<T> source) {
        super(panel.editor);
        this.panel = panel;
        this.source = source;
        // Runs after both fields are assigned, since collectFields and addField read them.
        rebuild();
    }

    @Override
    final Array<FieldDescriptor> collectFields() {
        return extractFields(source.getFieldType());
    }

    @Override
    final void addField(FieldDescriptor descriptor) {
        this.addRow(FieldFactory.createChildBinding(this.panel, this.source, descriptor));
    }

    @Override
    public void initField() {
    }

    @Override
    public void onExternalSet() {
    }

    @Override
    public Widget createWidget() {
        return this;
    }
}
