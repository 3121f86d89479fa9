/*
 * Undoable record of one transform change. undo restores the old transform on the target, redo
 * reapplies the new one, and the history label is Strings.transform.
 */
package app;

import com.ixledex.math.ITransformable;
import com.ixledex.math.Transform;

public final class TransformAction implements UndoableAction {
    private final ITransformable target;
    private final Transform oldTransform;
    private final Transform newTransform;

    @Override
    public final Translatable getTool() {
        return Strings.transform;
    }

    @Override
    public final void redo() {
        target.setTransform(newTransform);
    }

    @Override
    public final void undo() {
        target.setTransform(oldTransform);
    }

    public TransformAction(ITransformable target, Transform oldTransform, Transform newTransform) {
        // Both transforms are kept exactly as passed in, with no copy made here.
        this.target = target;
        this.oldTransform = oldTransform;
        this.newTransform = newTransform;
    }
}
