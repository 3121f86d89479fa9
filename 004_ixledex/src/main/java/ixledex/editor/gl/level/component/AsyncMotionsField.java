/*
 * Edits a bound list of motion assets as a column of picker rows, each with a "-" label, under a
 * "+" label that appends an empty row. The binding's raw value holds the BaseMotionAsset array,
 * while initField derives the AsyncMotion array that becomes the binding's value. Rows are rebuilt
 * wholesale by setMotions whenever one is added or removed. Any edit that changes the chosen
 * assets goes through notifyChanged, which writes the non-null assets back as the raw value and
 * re-derives the value.
 */
package ixledex.editor.gl.level.component;

import app.BaseMotionAsset;

import ixledex.editor.gl.level.gameobject.MotionInRepoWidget;

import com.ixledex.model.asset.AsyncMotion;
import com.ixledex.opengl.IGLApi;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Widget;
import com.ixledex.util.Array;

final class AsyncMotionsField implements FieldControl {
    /**
     * Upper bound on the number of rows; the "+" handler adds a row only while fewer than 32
     * exist.
     */
    private static final int maxMotions = 32;
    private final FieldBinding<AsyncMotion[]> binding;
    private MotionsWidget motionsWidget;

    AsyncMotionsField(FieldBinding<AsyncMotion[]> binding) {
        this.binding = binding;
    }

    @Override
    public final void initField() {
        // Without a value the binding is left as it is; with one, the raw asset array is
        // converted.
        if (binding.hasValue()) {
            BaseMotionAsset[] assets = (BaseMotionAsset[]) binding.getRawValue();
            binding.setValue(toMotions(assets));
        }
    }

    /**
     * Null entries are skipped and an empty result becomes null, so [a, null, b] yields two
     * motions while [null] or a zero-length array yields null.
     */
    private AsyncMotion[] toMotions(BaseMotionAsset[] assets) {
        if (assets == null) return null;
        Array array = new Array();
        for (BaseMotionAsset asset : assets) {
            BaseMotionAsset nonNull;
            if ((nonNull = asset) != null) array.add(nonNull.getAsyncMotion());
        }
        if (array.isEmpty()) return null;
        AsyncMotion[] motions = new AsyncMotion[array.size()];
        array.toArray(motions);
        return motions;
    }

    @Override
    public final Widget createWidget() {
        this.motionsWidget = new MotionsWidget();
        onExternalSet();
        return this.motionsWidget;
    }

    @Override
    public final void onExternalSet() {
        // Always show at least one (empty) row
        BaseMotionAsset[] assets;
        // A null raw value and a zero-length array are treated alike.
        if ((assets = (BaseMotionAsset[]) binding.getRawValue()) == null || assets.length == 0) {
            assets = new BaseMotionAsset[]{null};
        }
        this.motionsWidget.setMotions(assets);
    }

    @Override
    public final void destroy(IGLApi api) {
    }

    class MotionsWidget extends Panel {
        final Array<MotionRow> rows = new Array();

        MotionsWidget() {
            Label label;
            (label = new Label()).setStyle("labelWithButton-default");
            label.setText("+");
            label.addActionListener(event -> {
                // Copies the current selections and leaves a null slot at the end, so two rows
                // become an array of three ending in null; the binding is not notified because an
                // empty row adds nothing to the collected list.
                if (this.rows.size() < 32) {
                    MotionsWidget widget = this;
                    BaseMotionAsset[] assets = new BaseMotionAsset[widget.rows.size() + 1];
                    for (int i = 0; i < assets.length - 1; i++) {
                        assets[i] = widget.rows.get(i).motion;
                    }
                    widget.setMotions(assets);
                }
            });
            Constraint constraint;
            (constraint = label.getConstraint()).gridWidth = 3;
            constraint.gridY = -16;
            constraint.fillWidth = true;
            constraint.fillHeight = true;
            setInsets(0, 0, 0, 0);
            setLayout(new GridLayout());
            add(label);
        }

        /**
         * Every row widget is removed and recreated, because each row captures its position when
         * built; rebuilding keeps those positions matching the array after an insert or removal.
         * The binding is not touched here.
         */
        final void setMotions(BaseMotionAsset[] assets) {
            for (MotionRow row : this.rows) {
                remove(row.repoWidget);
                remove(row.removeButton);
            }
            this.rows.clear();
            for (int i = 0; i < assets.length; i++) {
                BaseMotionAsset asset = assets[i];
                MotionRow row = new MotionRow(this, asset, i);
                add(row.repoWidget);
                add(row.removeButton);
                this.rows.add(row);
            }
        }

        private int rowCount() {
            return this.rows.size();
        }

        /**
         * Same rebuild as the "+" handler, without the row limit.
         */
        private void appendEmptyRow() {
            BaseMotionAsset[] assets = new BaseMotionAsset[this.rows.size() + 1];
            for (int i = 0; i < assets.length - 1; i++) {
                assets[i] = this.rows.get(i).motion;
            }
            setMotions(assets);
        }

        private void removeRow(int i) {
            int hadMotion = this.rows.get(i).motion != null? 1:0;
            Array array = new Array();
            for (int j = 0; j < this.rows.size(); j++) {
                if (j != i) {
                    array.add(this.rows.get(j).motion);
                }
            }
            BaseMotionAsset[] assets = new BaseMotionAsset[array.size()];
            array.toArray(assets);
            setMotions(assets);
            // Only removing a row that held an asset changes the collected list; for rows [a,
            // null, b], removing index 1 rebuilds as [a, b] without notifying.
            if (hadMotion != 0) {
                notifyChanged();
            }
        }

        /**
         * beforeChange runs before the raw value is replaced, initField then rebuilds the
         * AsyncMotion value from the new raw array, and afterChange runs last once both are
         * updated.
         */
        final void notifyChanged() {
            binding.beforeChange();
            binding.setRawValue(collectMotions());
            initField();
            binding.afterChange();
        }

        /**
         * Empty rows are dropped; unlike toMotions this returns a zero-length array rather than
         * null when nothing is selected.
         */
        private BaseMotionAsset[] collectMotions() {
            Array array = new Array();
            for (int i = 0; i < this.rows.size(); i++) {
                BaseMotionAsset motion;
                if ((motion = this.rows.get(i).motion) != null) {
                    array.add(motion);
                }
            }
            BaseMotionAsset[] assets = new BaseMotionAsset[array.size()];
            array.toArray(assets);
            return assets;
        }
    }

    /**
     * One row of the list: the picker, its remove label and the asset currently chosen, which is
     * null for an empty row.
     */
    final class MotionRow {
        private MotionsWidget owner;
        final MotionInRepoWidget repoWidget;
        final Label removeButton;
        BaseMotionAsset motion;

        MotionRow(MotionsWidget owner, BaseMotionAsset motion, int index) {
            this.owner = owner;
            this.motion = motion;
            repoWidget = new MotionInRepoWidget();
            repoWidget.init(binding.getEditor());
            repoWidget.set(this.motion);
            repoWidget.addChangeListener(event -> {
                // Reacts only to user-driven changes, and notifies only when the selected asset is
                // a different object from the stored one.
                if (repoWidget.isValueAdjusting()) {
                    BaseMotionAsset selected = repoWidget.get();
                    if (this.motion != selected) {
                        this.motion = selected;
                        this.owner.notifyChanged();
                    }
                }
            });
            Constraint constraint;
            (constraint = repoWidget.getConstraint()).gridY = -index;
            constraint.weightX = 1.0F;
            constraint.fillWidth = true;
            removeButton = new Label();
            removeButton.setStyle("labelWithButton-default");
            removeButton.setText("-");
            removeButton.addActionListener(event -> {
                // The last row is cleared instead of removed
                if (this.owner.rows.size() > 1) {
                    MotionsWidget owningWidget = this.owner;
                    int removedIndex = index;
                    MotionsWidget widget = owningWidget;
                    // Same steps as removeRow, using the index captured when this row was built.
                    int hadMotion = owningWidget.rows.get(removedIndex).motion != null? 1:0;
                    Array array = new Array();
                    for (int j = 0; j < widget.rows.size(); j++) {
                        if (j != removedIndex) {
                            array.add(widget.rows.get(j).motion);
                        }
                    }
                    BaseMotionAsset[] assets = new BaseMotionAsset[array.size()];
                    array.toArray(assets);
                    widget.setMotions(assets);
                    if (hadMotion != 0) {
                        widget.notifyChanged();
                    }
                } else if (this.motion != null) {
                    this.motion = null;
                    this.owner.notifyChanged();
                }
            });
            Constraint constraint1;
            (constraint1 = removeButton.getConstraint()).gridX = 2;
            constraint1.gridY = -index;
            constraint1.fillWidth = true;
            constraint1.fillHeight = true;
        }
    }
}
