/*
 * Lays out a list of fields as grid rows, each a label and widget pair. Subclasses say which
 * fields exist through collectFields and how each becomes a row through addField, normally by
 * calling addRow; rebuild clears all rows and asks for them again. The constructor injects bound
 * fields and registers destroy with the application, and the controls of cleared rows are handed
 * to the editor to destroy later.
 */
package ixledex.editor.gl.level.component;

import app.Bound;

import ixledex.editor.BonzaiEditor;

import com.ixledex.gamekit.annotation.SerializableField;
import com.ixledex.gamekit.component.IComponent;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.serialize.api.BeanExtractor;
import com.ixledex.serialize.api.FieldExtractor;
import com.ixledex.serialize.api.ISerializer;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.ui.widget.Panel;
import com.ixledex.util.Array;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.HashSet;

abstract class FieldContainer extends Panel implements IDestroyable {
    @Bound BonzaiEditor editor;
    /**
     * In display order; the entry at position i sits at grid y -i.
     */
    final Array<FieldRow> entries;

    FieldContainer(BonzaiEditor editor) {
        // Fills the @Bound fields (the editor, and the panels' own) as FieldBinding does.
        editor.getApplication().inject(this);
        editor.getApplication().addDisposable(this::destroy);
        this.entries = new Array();
        setLayout(new GridLayout());

        Constraint constraint;
        (constraint = getConstraint()).fillWidth = true;
        constraint.fillHeight = true;
        constraint.weightX = 1.0F;
        constraint.weightY = 1.0F;
    }

    abstract Array<FieldDescriptor> collectFields();

    /**
     * Clears every row, not only read-only ones, before adding one row per collected field.
     */
    final void rebuild() {
        clearRows(false);
        for (FieldDescriptor descriptor : collectFields()) {
            addField(descriptor);
        }
    }

    abstract void addField(FieldDescriptor descriptor);

    final FieldRow addRow(FieldBinding<?> binding) {
        // Negative so rows stack in order, e.g. with two rows present the new one gets -2.
        int index = -this.entries.size();
        FieldRow row = new FieldRow(binding, index);
        this.add(row.label);
        this.add(row.widget);
        this.entries.add(row);
        return row;
    }

    /**
     * Replaces only read-only rows: they are cleared and only read-only descriptors are re-added,
     * so writable rows stay and the new rows take indices after them.
     */
    public final void updateOnSandboxChange() {
        clearRows(true);
        for (FieldDescriptor descriptor : collectFields()) {
            FieldDescriptor changed;
            if ((changed = descriptor).readOnly) {
                this.addField(changed);
            }
        }
    }

    public final void onExternalSet(HashSet<String> set) {
        for (FieldRow row : entries) {
            // Rows are matched by descriptor name; names in the set with no row are ignored.
            if (set.contains(row.binding.getDescriptor().getName())) {
                row.refresh();
            }
        }
    }

    private void clearRows(boolean onlyReadOnly) {
        // Runs backward so removing entry i does not shift entries not yet visited.
        for (int i = entries.size() - 1; i >= 0; i--) {
            FieldRow row = entries.get(i);
            if (!onlyReadOnly || row.binding.getDescriptor().readOnly) {
                FieldControl control = row.binding.getField();
                // The control is handed to the editor to destroy later rather than destroyed on
                // the spot.
                editor.destroyLater(control);
                remove(row.label);
                remove(row.widget);
                entries.remove(i);
            }
        }
    }

    @Override
    public void destroy(IGLApi api) {
        for (FieldRow row : entries) {
            row.binding.getField().destroy(api);
        }
    }

    // Components expose only their annotated fields; other types expose every bean field
    static Array<FieldDescriptor> extractFields(Class<?> type) {
        Array array = new Array();
        // For components, each field is looked up by the serializer's field name, and only fields
        // carrying SerializableField appear, labeled and described by that annotation.
        if (IComponent.class.isAssignableFrom(type)) {
            FieldExtractor extractor;
            ISerializer serializer = (extractor = new FieldExtractor((Class<? extends IComponent>) type)).getSerializer();
            for (int i = 0; i < serializer.getNumFields(); i++) {
                Field field;
                SerializableField annotation;
                if ((annotation = (field = extractor.getField(extractor.getFieldIndex(serializer.getFieldName(i)))).getAnnotation(SerializableField.class)) != null) {
                    Annotation[] annotations = field.getAnnotations();
                    array.add(new FieldDescriptor(serializer, i, annotation.value(), annotation.desc(), false, annotations));
                }
            }
        } else {
            ISerializer serializer = BeanExtractor.serializerOf(type);
            for (int i = 0; i < serializer.getNumFields(); i++) {
                // Every bean field appears, labeled from its name and with no description.
                array.add(new FieldDescriptor(serializer, i, labelOf(serializer.getFieldName(i)), null, false));
            }
        }
        return array;
    }

    // Capitalizes the first letter and puts a space before every further capital
    private static String labelOf(String name) {
        // Expects a non-empty name, since index 0 is read; "spawnRate" becomes "Spawn Rate", and
        // "URLPath" becomes "U R L Path" because each capital after the first gets its own space.
        // Walking backward keeps insertions from shifting indices still to be checked.
        StringBuilder builder;
        (builder = new StringBuilder(name)).setCharAt(0, Character.toUpperCase(builder.charAt(0)));
        for (int i = builder.length() - 1; i > 0; i--) {
            if (Character.isUpperCase(builder.charAt(i))) {
                builder.insert(i, ' ');
            }
        }
        return builder.toString();
    }
}
