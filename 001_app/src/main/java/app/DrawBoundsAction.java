/*
 * Sets whether bounding volumes are drawn on one model and, optionally, on every model that
 * Utils.listModels returns for it.
 */
package app;

import com.ixledex.model.Model;
import com.ixledex.model.util.Utils;

import java.util.HashSet;

public final class DrawBoundsAction implements Action {
	private final Model model;
	private final boolean drawBounds;
	private final boolean children;

	private DrawBoundsAction(Model model, boolean drawBounds, boolean children) {
		this.model = model;
		this.drawBounds = drawBounds;
		this.children = children;
	}

	private void applyDrawBounds() {
		model.setDrawBoundingVolume(drawBounds);

		// The root model is updated even when children is false.
		if (children) {
			for (Model child : (HashSet<Model>) (HashSet) Utils.listModels(model)) {
				child.setDrawBoundingVolume(drawBounds);
			}
		}
	}

	@Override
	public final void run(ContextAware g) {
		applyDrawBounds();
	}
}
