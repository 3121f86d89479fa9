/*
 * Undoable action that moves a target between two stored transforms: redo applies the later one,
 * and undo restores the earlier one.
 */
package app;

import com.ixledex.math.ITransformable;
import com.ixledex.math.Transform;

public final class TransformCommand implements UndoableAction {

	@Override public final Translatable getTool() {
		return Strings.transform;
	}

	@Override public final void redo() {
		target.setTransform(to);
	}

	/**
	 * Neither undo nor redo reads the target's current transform; each only sets the stored one.
	 */
	@Override public final void undo() {
		target.setTransform(from);
	}

	private final ITransformable target;
	private final Transform from, to;

	public TransformCommand(ITransformable target, Transform from, Transform to) {
		this.target = target;
		this.from = from;
		this.to = to;
	}
}
