/*
 * Owns one VolumeManipulator with a default event gesture and drives it every frame. A volume
 * change or a requestFit call sets needsFit. updateView then resets the manipulator, applies
 * gesture view 1 and retries the fit each frame until fitToFrustum succeeds, adjusting the
 * projection once it does. After that it updates the manipulator with the timer's elapsed
 * milliseconds. renderView applies the camera and, once startManipulating has been called, sets
 * the view projection first.
 */
package app;

import com.ixledex.camera.VolumeManipulator;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.scene.SceneView;
import com.ixledex.ui.widget.Widget;
import com.ixledex.visibility.IBoundable;

public final class VolumeManipulatorController implements IDestroyable {
	
	@Bound
	private AppContext context;
	@Bound
	private ViewConfiguration settings;
	
	private final VolumeManipulator manipulator;
	private boolean manipulating;
	private boolean needsFit = true;
	
	public VolumeManipulatorController(AppContext context) {
		context.inject(this);

		manipulator = new VolumeManipulator();
		// settings is populated here only because inject ran before this line.
		manipulator.setGesture(new VolumeManipulator.DefaultEventGesture(settings));
		manipulator.setMouseControlledInEdition(true);
	}
	
	public final void attachListeners(Widget inputComp) {
		// The cast holds because the constructor installs a DefaultEventGesture and nothing in
		// this class replaces it.
		VolumeManipulator.DefaultEventGesture listener = (VolumeManipulator.DefaultEventGesture) manipulator.getGesture();
		
		inputComp.addKeyListener(listener);
		inputComp.addMouseListener(listener);
		inputComp.addMouseMotionListener(listener);
		inputComp.addMouseWheelListener(listener);
	}

	public final void setVolume(IBoundable volume) {
		// needsFit is raised only when setVolume reports that the volume changed.
		if (manipulator.setVolume(volume))
			needsFit = true;
	}

	private IBoundable getVolume() {
		return manipulator.getVolume();
	}
	
	public final VolumeManipulator.DefaultEventGesture getGesture() {
		return (VolumeManipulator.DefaultEventGesture) manipulator.getGesture();
	}

	public final void updateView(SceneView view) {
		manipulator.setSceneView(view);
		
		if (needsFit) {
			manipulator.reset();
			getGesture().view(1);
			// A failed fit leaves needsFit true, so the reset and the fit attempt repeat on the
			// next frame.
			needsFit = !manipulator.fitToFrustum();
			
			if (needsFit == false)
				manipulator.adjustProjection();
		}
		
		manipulator.update(view, context.getTimer()
				.getTimePassedMillis());
	}
	
	public final void renderView(IGLApi api, SceneView view) {
		IGL gl = api.getGL();

		if (manipulating)
			view.getView().setProjection(gl);
		
		SceneUtils.applyCamera(gl, view, manipulator);
	}
	
	@Override
	public final void destroy(IGLApi api) {
		manipulator.setVolume(null);
	}
	
	public final void requestFit() {
		needsFit = true;
	}

	private void setActive(boolean active) {
		manipulator.setActive(active);
	}
	
	private boolean isActive() {
		return manipulator.isActive();
	}

	public final VolumeManipulator getManipulator() {
		return manipulator;
	}
	
	private boolean isManipulating() {
		return manipulating;
	}
	
	public final void startManipulating() {
		manipulating = true;
	}
}
