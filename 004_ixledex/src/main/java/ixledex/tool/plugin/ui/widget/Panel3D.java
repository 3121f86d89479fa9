/*
 * Embeds a 3D scene in a UI panel. The panel owns a SceneView built on its own internal viewport
 * and draws the scene's renderable during the UI pass, either right after the background or after
 * the superclass drawing, as render3dFirst selects. Scene drawing is bracketed by pushing and
 * popping the projection and modelview matrix stacks, and it ends by restoring the GL viewport to
 * the sprite renderer's UI area. A resized notification runs a ResizeListener. By default that
 * listener refits the perspective aspect ratio and, optionally, the orthographic bounds.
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

public class Panel3D extends Panel {

	/**
	 * Built from the panel's internal viewport and final, so getSceneView always returns the same
	 * instance.
	 */
	private final SceneView sceneView;
	
	/**
	 * When true, the view sets both the GL viewport and the projection before drawing. When false,
	 * the viewport is set only if a depth clear is about to happen.
	 */
	private boolean setViewportAndProjection = true;
	private boolean clearDepth = false;
	private boolean clearDepthAfter = false;
	/**
	 * Clears depth both before and after the scene, but only when setViewportAndProjection is on
	 * and the projection is perspective.
	 */
	private boolean clearAuto = false;
	/**
	 * When true, the scene is drawn from renderGLAfterBackground. When false, it is drawn from
	 * renderGL after the superclass has drawn.
	 */
	private boolean render3dFirst = true;
	/**
	 * Read on every resize by the default listener. When true, the orthographic bounds become
	 * 0..width by 0..height, keeping the current near and far.
	 */
	private boolean adjustOrthoOnResize = true;

	private ResizeListener resizeListener;
	
	
	public Panel3D () {
		this.sceneView = new SceneView(getViewportInternal(), null, null);
		setAccurateMouseOver(false);
		// Passing null installs the default listener, so resizeListener is never null once the
		// constructor has run.
		setResizeEventListener(null);
		setFocusable(true);
	}

	protected boolean isBackgroundOpaque () {
		return true;
	}
	
	@Override
	protected void notifyEvent (UI ui, NotifyEvent event) {
		super.notifyEvent(ui, event);
		// Only the resized event reaches the listener, and it runs after the superclass has
		// handled the event.
		if (event == NotifyEvent.resized) 
			resizeListener.onEvent();
	}

	public void setResizeEventListener (final ResizeListener listener) {
		resizeListener = listener != null ? listener : () -> {
			SceneView sceneView = this.sceneView;
			Viewport viewport = sceneView.getViewport();
			Projection projection = sceneView.getProjection();
			float ratio;
			// The height is clamped to at least 1, so a collapsed panel gives width/1 instead of
			// dividing by zero. For example, an 800x600 viewport gives a ratio of 1.333.
			ratio = (float)viewport.width / MathFunc.max(viewport.height, 1);
			projection.getPerspective().setRatio(ratio);
			
			if (adjustOrthoOnResize)
				projection.getOrthographic().set(0, viewport.width, 0, viewport.height, projection.getOrthographic().getZNear(), projection.getOrthographic().getZFar());
		};
	}
	
	private void updateProjection () {
		SceneView sceneView = this.sceneView;
		Viewport viewport = sceneView.getViewport();
		Projection projection = sceneView.getProjection();
		float ratio;
		ratio = (float)viewport.width / MathFunc.max(viewport.height, 1);
		projection.getPerspective().setRatio(ratio);
		
		if (adjustOrthoOnResize)
			projection.getOrthographic().set(0, viewport.width, 0, viewport.height, projection.getOrthographic().getZNear(), projection.getOrthographic().getZFar());
	}

	// @on
	@Override protected void renderGL (final UI ui) {
		super.renderGL(ui);
		if (!render3dFirst) renderSceneView(ui);
	}
	@Override protected void renderGLAfterBackground (final UI ui) {
		super.renderGLAfterBackground(ui);
		if (render3dFirst) renderSceneView(ui);
	}

	// @off
	private void renderSceneView (final UI ui) {
		View view = sceneView.getView();
		Viewport viewport = view.viewport;
		// Returns before any matrix push when there is no renderable or the viewport has no area,
		// so the push and pop counts stay matched.
		if (sceneView.getRenderable() == null || viewport.width <= 0 || viewport.height <= 0) return;

		SpriteRenderer spriteRenderer = ui.getSpriteRenderer();
		IGLApi glApi = spriteRenderer.getGLApi();
		IGL gl = glApi.getGL();
		MatrixStack projectionStack = gl.getGLc().getProjection();
		MatrixStack modelviewStack = gl.getGLc().getModelview();

		// Saves the UI's matrices so the scene's projection and modelview don't carry over into
		// later UI drawing. The pops after rendering restore them.
		projectionStack.push();
		modelviewStack.push();

		// autoClear stays false unless the view has just set its own projection and that
		// projection is perspective.
		boolean autoClear = false;
		if (setViewportAndProjection) {
			view.setViewportAndProjection(gl);
			autoClear = clearAuto && sceneView.getProjection().isPerspective();
		}
		if (clearDepth || autoClear) {
			if (!setViewportAndProjection) view.setViewport(gl);
			gl.glClear(256); // GL_DEPTH_BUFFER_BIT
		}
		
		sceneView.render(glApi);

		// Clears the depth buffer after the scene was rendered
		if (clearDepthAfter || autoClear) gl.glClear(256);

		projectionStack.pop();
		modelviewStack.pop();

		// The view may have changed the GL viewport, so it is reset to the UI area for the rest of
		// the UI pass.
		Area uiArea = spriteRenderer.getUiArea();
		gl.glViewport(uiArea.x, uiArea.y, uiArea.width, uiArea.height);
	}

	public final ISceneViewRenderable getRenderable () {
		return sceneView.getRenderable();
	}

	public final void setRenderable (ISceneViewRenderable render) {
		sceneView.setRenderable(render);
	}

	protected boolean isInputActive (UI ui) {
		// Input counts as active while the mouse is over or pressed on the panel and no popup or
		// dialog covers it.
		if (isMouseOverOrDown() && !ui.isUnderPopupOrDialog(this))
			return true;
		else
			return false;
	}
	
	@Override protected boolean onMouseDragged (UI ui, MouseEvent event) {
		// The non-short-circuit | makes super.onMouseDragged run every time. The drag counts as
		// handled if either side reports it.
		return super.onMouseDragged(ui, event) | isInputActive(ui);
	}


	public SceneView getSceneView () {
		return sceneView;
	}


	public boolean isSetViewportAndProjection () {
		return setViewportAndProjection;
	}

	public void setSetViewportAndProjection (boolean setViewportAndProjection) {
		this.setViewportAndProjection = setViewportAndProjection;
	}

	public boolean isClearDepth () {
		return clearDepth;
	}

	public void setClearDepth (boolean clearDepth) {
		this.clearDepth = clearDepth;
	}

	public boolean isClearDepthAfter () {
		return clearDepthAfter;
	}

	public void setClearDepthAfter (boolean clearDepthAfter) {
		this.clearDepthAfter = clearDepthAfter;
	}

	public boolean isClearAuto () {
		return clearAuto;
	}

	public void setClearAuto (boolean clearAuto) {
		this.clearAuto = clearAuto;
	}

	public boolean isRender3dFirst () {
		return render3dFirst;
	}

	public void setRender3dFirst (boolean first3d) {
		this.render3dFirst = first3d;
	}

	public boolean isAdjustOrthoOnResize () {
		return adjustOrthoOnResize;
	}

	public void setAdjustOrthoOnResize (boolean adjustOrthoOnResize) {
		this.adjustOrthoOnResize = adjustOrthoOnResize;
	}

	/**
	 * Replaces the default aspect-ratio refit when passed to setResizeEventListener.
	 */
	public interface ResizeListener {

		/** Called when the panel has been resized. */
		void onEvent ();

	}

}
