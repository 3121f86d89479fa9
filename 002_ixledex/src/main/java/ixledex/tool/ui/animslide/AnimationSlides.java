/*
 * Builds a panel with one AnimationRow for each model in a tree that has animations, and lays each
 * row out across four grid columns. init rebuilds the rows under a lock on the row list.
 * updateTime refreshes the rows from a copy of that list. A row calls fireStateChanged when the
 * user picks another animation, so change listeners registered on this panel are notified.
 */
package ixledex.tool.ui.animslide;

import com.ixledex.font.Anchor;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.model.Model;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.ui.widget.Panel;
import com.ixledex.util.Array;

public class AnimationSlides extends Panel {
    private final Array<AnimationRow> rows = new Array<>();
    
    public AnimationSlides() {
        setLayout(new GridLayout());
    }
    
    public void init(Model m) {
        // Old row widgets are removed before the list is rebuilt; a null model leaves the panel
        // empty.
        removeAll();
        synchronized (rows) {
            rows.clear();
            if (m != null) collectRows(rows, m);
        }
        if (!rows.isEmpty()) {
            layoutRows();
        }
    }
    
    /**
     * Depth-first: a model with at least one animation adds its row before its children add
     * theirs.
     */
    private void collectRows(Array<AnimationRow> rows, Model m) {
        if (m.getNumAnimations() > 0) {
            rows.add(new AnimationRow(this, m));
        }
        for (Model kid : m.getChilds()) {
            collectRows(rows, kid);
        }
    }
    
    /**
     * Rows not yet bound ignore this, because refresh returns early until bind has run. The rows
     * are read from a copy: a model loaded on another thread rebuilds them (init) meanwhile.
     */
    public void updateTime() {
        Array<AnimationRow> copy;
        synchronized (rows) {
            copy = new Array<>(rows);
        }
        for (AnimationRow row : copy) {
            row.refresh();
        }
    }
    
    public final int getNumAnims() {
        return rows.size();
    }
    
    private void layoutRows() {
        if (rows.isEmpty()) return;
        Constraint constraint;
        for (int i = 0; i < rows.size(); i++) {
            AnimationRow row = rows.get(i);
            (constraint = row.combo.getConstraint()).fillWidth = true;
            constraint.gridX = 0;
            constraint.gridY = -i;
            (constraint = row.slider.getConstraint()).fillWidth = true;
            constraint.gridX = 1;
            constraint.gridY = -i;
            constraint.weightX = 1;
            (constraint = row.frameLabel.getConstraint()).gridX = 2;
            constraint.gridY = -i;
            constraint.anchor = Anchor.Right;
            (constraint = row.resetLabel.getConstraint()).gridX = 3;
            constraint.gridY = -i;
            constraint.fillWidth = true;
            constraint.fillHeight = true;
            add(row.combo);
            add(row.slider);
            add(row.frameLabel);
            add(row.resetLabel);
            // bind runs only after the row's widgets are added, and until it runs, updateTime's
            // refresh has no effect on that row.
            row.bind();
        }
    }
    
    @Override
    public final boolean addChangeListener(ChangeListener listener) {
        return super.addChangeListener(listener);
    }
    
    @Override
    public final boolean removeChangeListener(ChangeListener listener) {
        return super.removeChangeListener(listener);
    }
    
    public final void fireStateChanged() {
        super.fireChange();
    }
}
