/*
 * A panel that hosts a SceneView sharing its own internal viewport and draws the scene's
 * renderable into it with GL. render3dFirst decides whether the scene is drawn right after the
 * background or after the panel's own GL rendering. Flags control whether the view sets the
 * viewport and projection and whether the depth buffer is cleared before or after the scene. A
 * resize listener, defaulting to one that refits the projections, runs on each resized
 * notification.
 */
package ixledex.tool.plugin.ui.widget;

import com.ixledex.camera.Projection;
import com.ixledex.camera.View;
import com.ixledex.camera.Viewport;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.math.Area;
import com.ixledex.math.MathFunc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.scene.ISceneViewRenderable;
import com.ixledex.scene.SceneView;
import com.ixledex.ui.SpriteRenderer;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Widget;

public class Panel3D extends Panel {

	public interface ResizeEventListener {
		void onEvent(  );
	}

	private final SceneView	sceneView;
	/**
	 * Here viewportAndProjection lets the view set the GL viewport and projection. clearDepth and
	 * clearDepthAfter clear depth before and after the scene. clearAuto clears on both sides for a
	 * perspective projection, but only when viewportAndProjection is on. adjustOrthoOnResize
	 * refits the orthographic bounds.
	 */
	private boolean	viewportAndProjection	= true,
					clearDepth				= false,
					clearDepthAfter			= false,
					clearAuto				= false,
					render3dFirst			= true,
					adjustOrthoOnResize		= true;
	private ResizeEventListener resizeEventListener;

	/**
	 * Passing null installs the default resize handler, and notifyEvent depends on the listener
	 * never being null.
	 */
	public Panel3D() {
		this.sceneView = new SceneView(this.getViewportInternal(),null,null);
		this.setAccurateMouseOver(false);
		this.setResizeEventListener(null);
		this.setFocusable(true);
	}

	protected boolean isBackgroundOpaque(  ) {
		return true;
	}

	@Override
	protected void notifyEvent( final UI ui, final Widget.NotifyEvent e ) {
		super.notifyEvent(ui,e);
		if(e == Widget.NotifyEvent.resized) {
			this.resizeEventListener.onEvent();
		}
	}
	public void setResizeEventListener(final ResizeEventListener resizeEventListener) {
		// Null selects the default handler. It sets the perspective ratio to width over height,
		// with height clamped to at least 1 so that a zero height cannot divide by zero; for
		// example, 800x600 gives about 1.333. When enabled, it also refits the orthographic bounds
		// to 0..width by 0..height and keeps zNear and zFar.
		this.resizeEventListener = resizeEventListener != null ? resizeEventListener :() -> {
			final Viewport viewport     = this.sceneView.getViewport();
			final Projection projection = this.sceneView.getProjection();
			final float ratio           = (float)viewport.width / MathFunc.max(viewport.height,1);

			projection.getPerspective().setRatio(ratio);
			if(this.adjustOrthoOnResize) {
				projection.getOrthographic().set(0, viewport.width, 0, viewport.height, projection.getOrthographic().getZNear(), projection.getOrthographic().getZFar());
			}
		};
	}

	/**
	 * Performs the same ratio and orthographic refit as the default resize handler, applied to the
	 * scene view's current viewport.
	 */
	private void adjustProjection() {
		final Viewport viewport = this.sceneView.getViewport();
		final Projection projection = this.sceneView.getProjection();
		final float ratio = (float)viewport.width / MathFunc.max(viewport.height,1);
		projection.getPerspective().setRatio(ratio);
		if(this.adjustOrthoOnResize) {
			projection.getOrthographic().set(0, viewport.width, 0, viewport.height, projection.getOrthographic().getZNear(), projection.getOrthographic().getZFar());
		}
	}

	@Override
	protected void renderGL( final UI ui ) {
		super.renderGL(ui);
		if(!this.render3dFirst) {
			this.renderSceneView(ui);
		}
	}
	@Override
	protected void renderGLAfterBackground( final UI ui ) {
		super.renderGLAfterBackground(ui);
		if(this.render3dFirst) {
			this.renderSceneView(ui);
		}
	}

	private void renderSceneView( final UI ui ) {
		final View view;
		final Viewport viewport = ( view = this.sceneView.getView() ).viewport;
		// Drawing is skipped when there is no renderable or when the viewport has zero width or
		// height.
		if( this.sceneView.getRenderable() != null && viewport.width > 0 && viewport.height > 0 ) {
			final SpriteRenderer spriteRenderer = ui.getSpriteRenderer();
			final IGLApi glApi                  = spriteRenderer.getGLApi();
			final IGL gl                        = glApi.getGL();
			final MatrixStack projection        = gl.getGLc().getProjection();
			final MatrixStack modelview         = gl.getGLc().getModelview();

			// Both matrix stacks are saved so that the view's projection setup does not carry over
			// into later UI drawing; they are popped after the scene renders.
			projection.push();modelview.push();
			boolean clearAndDont = false;
			// clearAndDont can only become true inside this branch, so clearAuto has no effect
			// when the view does not set the viewport and projection.
			if(this.viewportAndProjection) {
				view.setViewportAndProjection(gl);
				if(this.clearAuto && this.sceneView.getProjection().isPerspective()) {
					/* always clear z buffer */
					clearAndDont = true;
				}

			}

			if(this.clearDepth || clearAndDont) {
				if(!this.viewportAndProjection) { // view opengl not set, also call: setViewport(gl);
					view.setViewport(gl);
				}
				gl.glClear(256); // depth buffer bit
			}

			this.sceneView.render(glApi);
			if(this.clearDepthAfter || clearAndDont) {
				gl.glClear(256); // depth buffer bit
			}
			projection.pop();modelview.pop();

			// The UI area is reapplied so that widgets drawn after the scene use the full UI
			// viewport instead of the scene view's viewport.
			final Area viewportSet = spriteRenderer.getUiArea(); // set viewport to old value
			gl.glViewport(viewportSet.x, viewportSet.y, viewportSet.width, viewportSet.height);

		}
	}

	public final ISceneViewRenderable getRenderable(  ) {
		return this.sceneView.getRenderable();
	}

	public final void setRenderable( final ISceneViewRenderable sceneViewRenderable ) {
		this.sceneView.setRenderable(sceneViewRenderable);
	}

	/**
	 * Input counts as active only while the pointer is over or pressed on this panel and no popup
	 * or dialog covers it.
	 */
	protected boolean isInputActive(final UI ui) {
		if(this.isMouseOverOrDown() && !ui.isUnderPopupOrDialog(this)){
			return true;
		}
		return false;
	}

	@Override
	protected boolean onMouseDragged( final UI ui, final MouseEvent e ) {
		// The non-short-circuit | always runs the base handler; the drag is reported as handled
		// when either the base handler handles it or input is active.
		return super.onMouseDragged(ui,e) | this.isInputActive(ui);
	}
	public SceneView getSceneView(  ) {
		return this.sceneView;
	}

	public boolean isSetViewportAndProjection(  ) {
		return this.viewportAndProjection;
	}

	public void setSetViewportAndProjection( final boolean setViewportAndProjection ) {
		this.viewportAndProjection = setViewportAndProjection;
	}

	public boolean isClearDepth(  ) {
		return this.clearDepth;
	}

	public void setClearDepth( final boolean clearDepth ) {
		this.clearDepth = clearDepth;
	}

	public boolean isClearDepthAfter(  ) {
		return this.clearDepthAfter;
	}

	public void setClearDepthAfter( final boolean clearDepthAfter ) {
		this.clearDepthAfter = clearDepthAfter;
	}

	public boolean isClearAuto(  ) {
		return this.clearAuto;
	}

	public void setClearAuto( final boolean clearAuto ) {
		this.clearAuto = clearAuto;
	}

	public boolean isRender3dFirst(  ) {
		return this.render3dFirst;
	}

	public void setRender3dFirst( final boolean render3dFirst ) {
		this.render3dFirst = render3dFirst;
	}

	public boolean isAdjustOrthoOnResize(  ) {
		return this.adjustOrthoOnResize;
	}

	public void setAdjustOrthoOnResize( final boolean adjustOrthoOnResize ) {
		this.adjustOrthoOnResize = adjustOrthoOnResize;
	}

}
