/*
 * Edits a list of message entries, each a target scene node plus a method name, and turns them
 * into a Message that calls that method on matching components. The raw value is an array of
 * Binding entries and the typed value is the built Message, which initField rebuilds from the raw
 * array. The panel shows one row per entry, made of an object picker, a method name field and a
 * remove label, plus an add label capped at maxEntries rows. Row edits go through MessageWidget,
 * which writes only complete entries back to the binding, so half-filled rows exist only in the
 * panel.
 */
package ixledex.editor.gl.level.component;

import app.Binding;
import app.ComponentDescriptor;
import app.SceneNode;

import ixledex.editor.gl.level.gameobject.GameObjectWidget;

import com.ixledex.gamekit.Message;
import com.ixledex.gamekit.MessageReceiver;
import com.ixledex.gamekit.component.IComponent;
import com.ixledex.opengl.IGLApi;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.Widget;
import com.ixledex.util.Array;
import com.ixledex.util.Reflection;

import java.util.Objects;

final class MessageField implements FieldControl {

    /**
     * Caps the rows the add label can create, and also sets that label's grid row.
     */
    private static final int maxEntries = 16;
    private final FieldBinding<Message> binding;

    private SceneNode resolveTarget(Binding spec) {
        // The stored target is looked up through the owning node's findInstanceOf. A null result
        // makes buildMessage skip the entry and is what setTarget compares against.
        return binding.owner.findInstanceOf(spec.getTarget());
    }

    /**
     * Adds one receiver for each component of the target that has the named method, and does so
     * per entry, so listing the same entry twice gives duplicate receivers. For example, an entry
     * naming open on a node with three components, two of which declare open, gives two receivers.
     * Returns null for a null array or when nothing matches.
     */
    private Message buildMessage(Binding[] specs) {
        if (specs == null) {
            return null;
        }

        Array array = new Array();
        for (Binding spec : specs) {
            SceneNode target = resolveTarget(spec);
            String methodName = spec.getName();
            // Entries without a resolved target or a name are skipped, and the rest of the message
            // is still built.
            if (target == null || methodName == null) {
                continue;
            }

            ComponentDescriptor[] descriptors = target.getDescriptorArray();
            for (ComponentDescriptor descriptor : descriptors) {
                IComponent component = target.requireComponent(descriptor);

                try {
                    // Only components that declare a no-argument method with this name receive the message
                    Reflection.getMethod(component.getClass(), methodName);
                    array.add(new MessageReceiver(component, methodName));

                } catch (NoSuchMethodException ignore) {
                    // Ignore
                }
            }
        }

        if (array.isEmpty()) {
            return null;
        }

        MessageReceiver[] receivers = new MessageReceiver[array.size()];
        array.toArray(receivers);
        return new Message(receivers);
    }

    @Override
    public final void initField() {
        // Without a raw value the Message is left as it was; a null raw array sets it to null.
        if (binding.hasValue()) {
            Binding[] specs = (Binding[]) binding.getRawValue();
            binding.setValue(buildMessage(specs));
        }
    }

    private MessageWidget widget;

    @Override
    public final Widget createWidget() {
        widget = new MessageWidget();
        onExternalSet();

        return widget;
    }

    @Override
    public final void onExternalSet() {
        Binding[] specs = (Binding[]) binding.getRawValue();
        // Always show at least one (empty) row
        if (specs == null || specs.length == 0) {
            specs = new Binding[]{new Binding()};
        }
        // Rebuilds every row from the raw array, which drops any incomplete rows the panel was
        // holding.
        widget.rebuildRows(specs);
    }

    @Override
    public final void destroy(IGLApi api) {

    }

    public MessageField(FieldBinding<Message> binding) {
        this.binding = binding;
    }

    class MessageWidget extends Panel {

        /**
         * Rows in on-screen order; each row's spec is the entry that is edited and later
         * collected.
         */
        final Array<MessageRow> rows;
        private MessageField owner;

        MessageWidget() {
            owner = MessageField.this;
            rows = new Array();
            Label label;
            (label = new Label()).setStyle("labelWithButton-default");
            label.setText("+");
            label.addActionListener(event -> {
                if (rows.size() < maxEntries) {
                    appendRow();
                }
            });

            Constraint constraint;
            (constraint = label.getConstraint()).gridWidth = 3;
            // Entry rows use gridY 0 down to -(maxEntries - 1), so -maxEntries puts the add label
            // on a grid row no entry row uses.
            constraint.gridY = -maxEntries;
            constraint.fillWidth = true;
            constraint.fillHeight = true;
            setInsets(0, 0, 0, 0);
            setLayout(new GridLayout());
            add(label);
        }

        /**
         * Removes each old row's three widgets before adding new ones. Each new row gets its index
         * as its grid row, so the layout follows the array order.
         */
        final void rebuildRows(Binding[] specs) {
            for (MessageRow row : rows) {
                remove(row.objectWidget);
                remove(row.nameField);
                remove(row.removeButton);
            }

            rows.clear();
            for (int i = 0; i < specs.length; i++) {
                Binding spec = specs[i];
                MessageRow row = owner.new MessageRow(this, spec, i);
                add(row.objectWidget);
                add(row.nameField);
                add(row.removeButton);
                rows.add(row);
            }
        }

        private int rowCount() {
            return rows.size();
        }

        private void appendRow() {
            // The new empty entry is not written to the binding; it reaches the raw value only
            // once it has both a target and a name.
            Binding[] specs = new Binding[rows.size() + 1];

            for (int i = 0; i < specs.length - 1; i++) {
                specs[i] = rows.get(i).spec;
            }

            specs[specs.length - 1] = new Binding();
            rebuildRows(specs);
        }

        private void removeRow(Binding spec) {
            // Checked before the rebuild because only a complete entry could be in the raw value,
            // so removing an incomplete one needs no commit.
            boolean populatedSpec = spec.getTarget() != null && spec.getName() != null;
            Array array = new Array();
            for (int i = 0; i < rows.size(); i++) {
                MessageRow row = rows.get(i);
                // Matches by reference, so only the row holding this exact spec object is dropped.
                if (row.spec != spec) {
                    array.add(row.spec);
                }
            }
            Binding[] specs = new Binding[array.size()];
            array.toArray(specs);
            rebuildRows(specs);

            if (populatedSpec) {
                commitChange();
            }

        }

        final void commitChange() {
            owner.binding.beforeChange();
            owner.binding.setRawValue(collectValidSpecs());
            owner.initField();
            owner.binding.afterChange();
        }

        final void setTarget(Binding spec, SceneNode target) {
            // Also returns when the new node is the one the stored target already resolves to, so
            // no change is recorded in that case.
            if (target == spec.getTarget() || target == owner.resolveTarget(spec)) {
                return;
            }

            owner.binding.beforeChange();
            spec.setTarget(target);
            owner.binding.setRawValue(collectValidSpecs());
            owner.initField();
            owner.binding.afterChange();
        }

        final void setMethodName(Binding spec, String methodName) {
            if (Objects.equals(methodName, spec.getName())) {
                return;
            }

            owner.binding.beforeChange();
            spec.setName(methodName);
            owner.binding.setRawValue(collectValidSpecs());
            owner.initField();
            owner.binding.afterChange();
        }

        /**
         * Keeps only entries that have both a target and a name, in row order. For rows (A, open),
         * (no target, close) and (B, no name), it returns just the first.
         */
        private Binding[] collectValidSpecs() {
            Array array = new Array();
            for (int i = 0; i < rows.size(); i++) {
                MessageRow row = rows.get(i);
                if (row.spec.getTarget() != null && row.spec.getName() != null) {
                    array.add(row.spec);
                }
            }

            Binding[] specs = new Binding[array.size()];
            array.toArray(specs);
            return specs;
        }
    }

    final class MessageRow {
        final Binding spec;
        final GameObjectWidget objectWidget;
        final TextField nameField;
        final Label removeButton;

        MessageRow(MessageWidget owner, Binding entry, int index) {
            // The row edits the result of entry.copy() and not the given entry, and removeRow and
            // collectValidSpecs match against that object.
            spec = entry.copy();

            objectWidget = new GameObjectWidget();
            objectWidget.init(MessageField.this.binding.getEditor(), MessageField.this.binding.getEditor().getCurrentLevel(), true);
            objectWidget.set(MessageField.this.resolveTarget(spec));
            objectWidget.addChangeListener(event -> {
                if (objectWidget.isValueAdjusting()) {
                    SceneNode target = objectWidget.get();
                    owner.setTarget(spec, target);
                }
            });

            Constraint constraint;
            (constraint = objectWidget.getConstraint()).gridY = -index;
            constraint.weightX = 1.0F;
            constraint.fillWidth = true;

            nameField = new TextField();
            nameField.setText(spec.getName());
            nameField.setDelayEvents(true);
            nameField.addChangeListener(event -> {
                if (nameField.isValueAdjusting()) {
                    owner.setMethodName(spec, nameField.getText());
                }
            });
            (constraint = nameField.getConstraint()).gridX = 1;
            constraint.gridY = -index;
            constraint.fillWidth = true;
            constraint.weightX = 1.0F;
            nameField.setAutoPackWidth(true);

            removeButton = new Label();
            removeButton.setStyle("labelWithButton-default");
            removeButton.setText("-");
            removeButton.addActionListener((event) -> {
                if (owner.rowCount() > 1) {
                    owner.removeRow(spec);

                } else {
                    // The last row is cleared instead of removed
                    owner.setTarget(spec, null);
                    // Clearing the target and then the name can record up to two separate changes,
                    // and each early return skips a part that is already empty.
                    owner.setMethodName(spec, null);
                    // The widgets are reset by hand because this path does not rebuild the rows.
                    objectWidget.set(null);
                    nameField.setText(null);
                }

            });
            (constraint = removeButton.getConstraint()).gridX = 2;
            constraint.gridY = -index;
            constraint.fillWidth = true;
            constraint.fillHeight = true;
        }
    }
}
