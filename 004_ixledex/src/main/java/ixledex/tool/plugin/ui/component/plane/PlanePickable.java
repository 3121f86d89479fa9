/*
 * Makes the cutting plane pickable by having its PlaneRenderer draw it during a pick pass with the
 * picker attached. It does not handle picking events itself; its event, pick and miss callbacks do
 * nothing.
 */
package ixledex.tool.plugin.ui.component.plane;

import app.SceneUtils;

import com.ixledex.math.Area;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.Pickable;
import com.ixledex.opengl.helper.Picker;
import com.ixledex.opengl.helper.PickingEvent;
import com.ixledex.scene.SceneView;

import java.util.Set;

/**
 * Objekt pickable plochy roviny.
 */
public final class PlanePickable implements Pickable {

	private final PlaneRenderer	renderer;

	private PlanePickable(PlaneRenderer renderer) {
		this.renderer = renderer;
	}

	@Override
	public final boolean pickEvent(IGLApi glApi, PickingEvent event, Area viewport) {
		return false;	//eventy neresi
	}

	@Override
	public final void renderObjects(IGLApi glApi, SceneView sceneView, Picker picker) {
		// nastavi renderovani
		SceneUtils.applyProjection(glApi.getGL(), sceneView);
		// The picker is attached only for this one render call and then reset to null, so ordinary
		// overlay renders run without a picker.
		renderer.setPicker(picker);
		renderer.render(glApi, sceneView);
		renderer.setPicker(null);
	}

	@Override
	public final void processPicked(IGLApi glApi, PickingEvent event, Area viewport, Object target, Set<Object> dragSources) {}

	@Override
	public final void pickMissed(IGLApi glApi, PickingEvent event, Area viewport) {}

}
