/*
 * Context menu offering duplicate, insert-before, insert-after and delete for one spline control
 * point. The first three entries send their matching KeyFrameAction straight to the spline editor
 * through performAction. Delete first asks for confirmation through the editor's history: a valid
 * answer runs the removal, and a cancel shows the abort dialog. init must be called before
 * showPopup, which refuses to open while no point has been set.
 */
package ixledex.editor.ui.screen.asset.spline;

import app.ProjectPanels;
import app.ValidCallback;
import app.AppContext;
import app.Strings;
import app.Bound;

import ixledex.editor.BonzaiEditor;
import ixledex.tool.plugin.ui.DialogAction;
import ixledex.tool.ui.widget.KeyFramePanel.KeyFrameAction;

import com.ixledex.math.Point;
import com.ixledex.spline.ControlPoint;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.MenuPopup;

/**
 * {@link Menu} with options to apply for a {@link ControlPoint}
 *
 * @see ControlPoint
 */
public class ControlPointPopup extends MenuPopup {

    /**
     * for performing abort
     */
    @Bound
    private AppContext toolHolder;

    /**
     * the editor used to confirm the removal
     */
    @Bound
    private BonzaiEditor editor;

    /**
     * the actions class to perform actions with
     */
    @Bound
    private ProjectPanels actions;

    /**
     * the point to operate on
     */
    private ControlPoint controlPoint;

    /**
     * Builds and wires the menu once; it holds no point until init runs.
     */
    public ControlPointPopup() {
        Menu duplicate = new Menu();
        Menu insertBefore = new Menu();
        Menu insertAfter = new Menu();
        Menu removePoint = new Menu();

        duplicate.setTextObject(Strings.duplicate);
        insertBefore.setTextObject(Strings.insertBefore);
        insertAfter.setTextObject(Strings.insertAfter);
        removePoint.setTextObject(Strings.delete);

        add(duplicate);
        add(insertBefore);
        add(insertAfter);
        // The separator keeps delete apart from the three entries that add points.
        addSeparator();
        add(removePoint);

        // Each listener reads the controlPoint field when clicked, not when built, so a later init
        // retargets every entry.
        duplicate.addActionListener((action -> performAction(controlPoint, KeyFrameAction.duplicate)));
        insertBefore.addActionListener((action -> performAction(controlPoint, KeyFrameAction.insertBefore)));
        insertAfter.addActionListener((action -> performAction(controlPoint, KeyFrameAction.insertAfter)));
        // Removal waits for the confirmation callback instead of acting at once.
        removePoint.addActionListener((action -> editor.getHistory().requestConfirmation(new ValidCallback() {

            /**
             * removes the selected control point
             */
            private void remove() {

                performAction(controlPoint, KeyFrameAction.removeSelected);
            }

            @Override
            public void onValid(Object data) {

                remove();
            }

            @Override
            public void onCancel() {

                toolHolder.getHud().showDialog(DialogAction.abortDialog);
            }
        })));
    }

    /**
     * perform the wanted action
     *
     * @param controlPoint the point so work on
     * @param action       the action to do
     */
    private void performAction(ControlPoint controlPoint, KeyFrameAction action) {

        // All four actions go through this one call with the stored point and the chosen action.
        actions.getSplineEditor2().doAction(controlPoint, action);
    }

    public final void init(BonzaiEditor editor, ControlPoint controlPoint) {

        // Injection happens before the point is stored, so the listeners find the bound members
        // set by the time the menu can open.
        editor.getApplication().inject(this);
        this.controlPoint = controlPoint;
    }

    @Override
    public boolean showPopup(UI ui, Point position) {

        // With no point set, nothing is shown and false is returned.
        if (controlPoint == null) {
            return false;
        }
        return super.showPopup(ui, position);
    }
}
