/*
 * Lets the picking pass hit-test the transform gizmo and routes hits to the context's input
 * handler. pickEvent decides which events are picked at all, renderObjects draws the gizmo with
 * the picker held by the context for that call only, and processPicked turns a hovered handle into
 * a marked handle and a pressed one into a drag start.
 */
package ixledex.tool.plugin.ui.component.transform;

import app.ViewSetup;

import com.ixledex.math.Area;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.Pickable;
import com.ixledex.opengl.helper.Picker;
import com.ixledex.opengl.helper.PickingEvent;
import com.ixledex.scene.SceneView;

import java.util.Set;

/** {@code TransformPicker} is a helper class that implements {@link Pickable} on behalf of the {@link TransformContext}. */
public final class TransformPicker implements Pickable {

	//--------------------------------------------------------------------------
	// Fields
	//--------------------------------------------------------------------------

	private final TransformContext context;

	//--------------------------------------------------------------------------
	// Operations
	//--------------------------------------------------------------------------

	@Override
	public final boolean pickEvent(IGLApi gl, PickingEvent event, Area area) {
		// Picking stops during an active drag, so hovering or pressing cannot replace the handle
		// being dragged.
		if (context.getSpace() == TransformSpace.NONE || context.getInputHandler().isActive()) {
			return false;
		}
		return event == PickingEvent.LeftPress || event == PickingEvent.Move;
	}

	@Override
	public final void renderObjects(IGLApi gl, SceneView view, Picker picker) {
		ViewSetup.apply(gl.getGL(), view);
		context.setPicker(picker);

		context.render(gl, view);

		context.setPicker(null);
	}

	@Override
	public final void processPicked(IGLApi gl, PickingEvent event, Area area, Object object, Set<Object> pickedSet) {
		// handle picking of the gizmo
		if (object instanceof ManipulatorHandle) {
			ManipulatorHandle handle = (ManipulatorHandle)object;
			// Move only marks the handle; setHandle leaves the start transform null, so isActive
			// stays false until a press.
			if (event == PickingEvent.Move) {
				context.getInputHandler().setHandle(handle);
			} else if (event == PickingEvent.LeftPress) {
				// beginDrag stores the target's start transform and the pivot used by later drag
				// updates.
				context.getInputHandler().beginDrag(handle);
			}
		}
	}

	/**
	 * Restores the start transform when a drag is active, and in any case clears the marked handle
	 * via beginDrag(null).
	 */
	@Override
	public final void pickMissed(IGLApi gl, PickingEvent event, Area area) {
		// nothing picked: abort the active drag operation
		context.getInputHandler().cancelDrag();
	}

	//--------------------------------------------------------------------------
	// Constructors
	//--------------------------------------------------------------------------

	private TransformPicker(TransformContext context) {
		this.context = context;
	}
}
