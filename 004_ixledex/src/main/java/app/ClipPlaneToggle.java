/*
 * When enabled, hands the viewer's clipping manager a new array holding two fixed planes, (1, 0,
 * 0, 0) and (0, 0, 1, 0). When disabled, it passes null instead of an array.
 */
package app;

import ixledex.viewer.ModelViewer;
import com.ixledex.math.Plane;
import com.ixledex.scene.clipping.ClippingManager;
import com.ixledex.util.Array;

public final class ClipPlaneToggle implements Action {
    private final boolean enabled;

    public final void applyClipping(ModelViewer app) {
        ViewerSceneRenderer holder = app.getSceneHolder();
        ClippingManager clippingManager = holder.getClippingManager();

        // The flag is fixed at construction, so one instance either sets the planes or clears
        // them, never both.
        if (enabled) {
            Array<Plane> planes = new Array<>();
            planes.add(new Plane(1f, 0f, 0f, 0f));
            planes.add(new Plane(0f, 0f, 1f, 0f));

            clippingManager.setClippingPlanes(planes);
        } else {
            clippingManager.setClippingPlanes(null);
        }
    }

    public ClipPlaneToggle(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public final void run(ContextAware app) {
        applyClipping((ModelViewer) app);
    }
}
