/*
 * Draws the cutting plane as a 3D overlay. The drawing is a line along the plane's local X axis,
 * which is the normal PlaneObject builds its plane from, plus a square lying across that axis.
 * Both shapes are moved by the plane's transform and sized from ViewConfiguration.getDetailLevel.
 * Nothing is drawn while PlaneComponent is inactive. PlanePickable reuses render with a picker
 * set.
 */
package ixledex.tool.plugin.ui.component.plane;

import app.ViewConfiguration;
import app.Overlay3D;

import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.Pickable;
import com.ixledex.opengl.helper.Picker;
import com.ixledex.renderer.shape.ShapeRenderer;
import com.ixledex.scene.SceneView;
import com.ixledex.shape.IShapeRepresentation;
import com.ixledex.shape.geometry.Lines;
import com.ixledex.shape.geometry.Quad;
import com.ixledex.shape.modifier.Aggregation;
import com.ixledex.util.Array;

/**
 * Renderer roviny - reprezentuje rovinu v danem Transformu.
 */
public final class PlaneRenderer implements Overlay3D.OverlayElement {
	
	private final PlaneComponent planeComponent;
	private final PlanePickable pickable;
	private final ViewConfiguration sizeProvider;

	/**
	 * PlanePickable sets this field only for the length of its pick render; at all other times it
	 * is null.
	 */
	private Picker			picker;
	
	private PlaneRenderer(PlaneComponent planeComponent, PlanePickable pickable, ViewConfiguration sizeProvider) {
		this.planeComponent = planeComponent;
		this.pickable = pickable;
		this.sizeProvider = sizeProvider;
	}


	public final void setPicker(Picker picker) {
		this.picker = picker;
	}

	@Override
	public final Pickable getPickable() {
		return pickable;
	}

	@Override
	public final void render(IGLApi glApi, SceneView sceneView) {
		// Inactive means planePanel is hidden, so the overlay disappears together with the plane
		// controls.
		if (!planeComponent.isActive()) {
			return;
		}
		PlaneObject planeObject = planeComponent.getPlaneObject();
		renderAxis(glApi, planeObject);
	}
	
	private void renderAxis(IGLApi glApi, PlaneObject planeObject) {
		Transform transform = planeObject.getTransform(new Transform());
		final int size = sizeProvider.getDetailLevel();
		final Vec3 p1 = Vec3.ZERO;
		// This is the normal marker, size units long. For example, a size of 10 gives a line from
		// (0,0,0) to (10,0,0).
		final Vec3 p2 = new Vec3().addScale(Vec3.ZERO, Vec3.AXIS_X, size);
		Array shapes = new Array();
		shapes.add(Lines.line(p1, p2));
		// ctverec roviny kolmy na osu X, vystredeny v pocatku
		shapes.add(new Quad(new Vec3(0, size, 0), new Vec3(0, 0, size), null).at(0, -size/2f, -size/2f));
		// Placing the whole group at the plane's transform turns and moves the line and square
		// together. PlaneObject strips scale from that transform, so it cannot stretch them.
		IShapeRepresentation planePrimitive = Aggregation.of(shapes).at(transform);
		ShapeRenderer.renderShape(glApi, true, null, new IShapeRepresentation[]{planePrimitive});
	}
	
	@Override
	public final void destroy(IGLApi glApi) {
	}

}
