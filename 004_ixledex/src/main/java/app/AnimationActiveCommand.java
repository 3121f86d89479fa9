/*
 * Sets the stored active flag on the animation graph of the viewer's current model and then, by
 * recursion, on every descendant model. Models whose animation context has no graph are skipped,
 * but their children are still visited.
 */
package app;

import ixledex.viewer.ModelViewer;
import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.model.Model;

public final class AnimationActiveCommand implements Action {
    private final boolean active;

    public final void applyActive(ModelViewer app) {
        Model model = app.getModel();
        setActiveRecursive(model);
    }

    /**
     * Depth-first, so the recursion goes as deep as the model tree.
     */
    private void setActiveRecursive(Model model) {
        AnimGraph animGraph = model.getAnimationContext().getAnimGraph();
        if (animGraph != null) {
            animGraph.setActive(active);
        }

        for (Model child : model.getChilds()) {
            setActiveRecursive(child);
        }
    }

    public AnimationActiveCommand(boolean active) {
        this.active = active;
    }

    @Override
    public final void run(ContextAware app) {
        applyActive((ModelViewer) app);
    }
}
