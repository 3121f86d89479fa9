/*
 * Connects the gizmo to picking. Picking runs only while the gizmo has a transform space and no
 * drag is active, and only for left presses and mouse moves. renderObjects draws the gizmo with
 * the picker set, so its handles can be picked, then clears it. A picked handle is hovered on a
 * move or starts a drag on a press; a miss calls cancel, which also clears the hover.
 */
package ixledex.tool.plugin.ui.component.transform;

import app.SceneUtils;

import com.ixledex.math.Area;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.Pickable;
import com.ixledex.opengl.helper.Picker;
import com.ixledex.opengl.helper.PickingEvent;
import com.ixledex.scene.SceneView;

import java.util.Set;

public final class TransformPicker implements Pickable {

	private final TransformGizmo owner;
	
	@Override
	public boolean pickEvent(IGLApi gl, PickingEvent event, Area viewport) {
		if (owner.getMode() == TransformSpace.NONE || owner.getInputHandler().isActive()) {
			return false;
		} else {
			return (event == PickingEvent.LeftPress || event == PickingEvent.Move);
		}
	}
	
	@Override
	public void renderObjects(IGLApi gl, SceneView view, Picker picker) {
		SceneUtils.applyProjection(gl.getGL(), view);
		owner.setPicker(picker);
		owner.render(gl, view);
		owner.setPicker(null);
	}

	@Override
	public void processPicked(IGLApi gl, PickingEvent event, Area viewport, Object item, Set<Object> hitlist) {
		// Picked items that are not handles are ignored.
		if (item instanceof ManipulatorHandle) {
			ManipulatorHandle handle = (ManipulatorHandle) item;
			if (event == PickingEvent.Move) {
				owner.getInputHandler().setHovered(handle);
			} else if (event == PickingEvent.LeftPress) {
				owner.getInputHandler().beginDrag(handle);
			}
		}
	}
	
	@Override
	public void pickMissed(IGLApi gl, PickingEvent event, Area viewport) {
		owner.getInputHandler().cancel();
	}

	@SuppressWarnings("unused")
	private TransformPicker(TransformGizmo context) {
		this.owner = context;
	}
	
}
