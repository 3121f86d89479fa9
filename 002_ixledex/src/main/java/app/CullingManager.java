package app;

import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.scene.SceneView;
import com.ixledex.scene.clipping.ClippingManager;
import com.ixledex.scene.visibility.Visibility;
import com.ixledex.visibility.ICullable;

/**
 * The visibility test on active window view.
 * And filter clipping planes.
 */
public final class CullingManager implements IDestroyable {

	/**
	 * Frustum manager and cullable culling.
	 */
	private final Visibility visibility;

	/**
	 * Computes the clip planes of a node.
	 */
	private final ClippingManager clipping;

	private boolean culling;

	public CullingManager() {
		visibility = new Visibility();
		culling = true;
		clipping = new ClippingManager();
	}

	/**
	 * Cull the node and assign its clip planes to the render options.
	 */
	public void cull(SceneView view, ICullable node, RenderOptions options) {
		// The frustum is refreshed from the view before every test, so one manager can serve
		// several views.
		visibility.getFrustum().update(view.getView());
		if (culling) {
			visibility.cull(node);
		} else {
			// With culling off, the node is forced visible but still receives clip planes.
			node.setCulled(false);
		}
		options.setClipPlanes(clipping.clip(node));
	}

	@Override
	public void destroy(IGLApi api) {

	}

	public Visibility getVisibility() {
		return visibility;
	}

	private boolean isCulling() {
		return culling;
	}

	public void setCulling(boolean culling) {
		this.culling = culling;
	}

	public ClippingManager getClipping() {
		return clipping;
	}

}
