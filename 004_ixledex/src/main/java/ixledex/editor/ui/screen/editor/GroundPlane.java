/*
 * Optional ground plane for the editor view: a plane facing -Y that can be drawn as a wire square
 * and used as an oblique near clip plane. Each public drawing or clipping call does nothing while
 * the plane is hidden. applyClipPlane pushes the projection and restoreProjection pops it. The two
 * must be paired, with visibility unchanged in between, or the stack goes out of balance.
 */
package ixledex.editor.ui.screen.editor;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.Plane;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.renderer.shape.ShapeRenderer;
import com.ixledex.shape.IShapeRepresentation;
import com.ixledex.shape.geometry.Lines;
import com.ixledex.shape.geometry.Quad;

public final class GroundPlane {
	private boolean visible = false;
	private final Plane plane = new Plane();
	
	GroundPlane() {
		plane.setFromNormal(new Vec3(0f, -1f, 0f), Vec3.ZERO);
	}

	public final void applyClipPlane(IGLApi gl) {
		if (!isVisible()) {
			return;
		}
		final GLc glc = gl.getGL().getGLc();
		MatrixStack modelview = glc.getModelview();
		Mat4x4 projection = glc.getProjection().push();
		// Bends the pushed projection's near plane onto the ground plane, using the current
		// modelview.
		projection.obliqueClipPlane(projection, modelview.peek(), plane);
	}

	public final void restoreProjection(IGLApi gl) {
		if (!isVisible()) {
			return;
		}
		gl.getGL().getGLc().getProjection().pop();
	}

	public final void drawPlane(IGLApi gl) {
		if (!isVisible()) {
			return;
		}
		GLc glc = gl.getGL().getGLc();
		float groundY = getPlaneOffset();
		glc.setColor(0, 0, 0, 1);
		// Points 0-1 and 2-3 are pairs of opposite corners of the unit square, drawn as its
		// diagonals.
		Vec3Array matrix = new Vec3Array(4);
		matrix.set(0, -0.5f, groundY, -0.5f);
		matrix.set(1, 0.5f, groundY, 0.5f);
		matrix.set(2, 0.5f, groundY, -0.5f);
		matrix.set(3, -0.5f, groundY, 0.5f);
			Quad shape = new Quad(new Vec3(1f, 0f, 0f), new Vec3(0f, 0f, 1f), null).wired();
			ShapeRenderer.renderShape(gl, false, null, new IShapeRepresentation[] {
					shape.at(-0.5f, groundY, -0.5f),
					new Lines(matrix)
			});

		// Colour is reset to white so later drawing is not tinted black.
		glc.setColor(1, 1, 1, 1);
	}

	private boolean isVisible() {
		return this.visible;
	}

	public final void setVisible(boolean visible) {
		this.visible = visible;
	}

	private float getPlaneOffset() {
		float groundY = 0.0f;
		// The offset is the plane's D only while its normal is -Y; any other normal gives 0.
		if (plane.getNormal().equals(Vec3.AXIS_NEG_Y)) {
			groundY = plane.getD();
		}
		return groundY;
	}

	/**
	 * Keeps the -Y normal and moves the plane through y = height.
	 */
	public final void setHeight(float height) {
		plane.setFromNormal(Vec3.AXIS_NEG_Y, new Vec3(0, height, 0));
	}

}
