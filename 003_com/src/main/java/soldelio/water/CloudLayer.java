package soldelio.water;

import com.ixledex.camera.View;
import com.ixledex.effects.skyx.VolClouds;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.ColorArray;
import com.ixledex.model.FaceData;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.VertexData;

/**
 * One sector of the volumetric clouds (layer number position, of angle phi): slices at decreasing
 * distances in three zones, from radius down to b (countZ slices), from b down to a (countY) and
 * from a down to 0 (countX). Each slice is a quad of the sector, height high; the first and last
 * slice of a zone fade with the displacement that moves the slices within one cell.
 */
public final class CloudLayer {
	private final VolClouds volClouds;
	private final float height, alpha, beta, radius, phi;
	private final int na, nb, nc;
	private final float a, b, c;
	private final int position;

	/** The slices; built by build, dropped by destroy. */
	public GeometryData geometry;
	/** Wind and camera offset of the noise, in world units. */
	public final Vec2 offset = new Vec2();

	private final Vec3 displacement = new Vec3();
	private final Vec3 cameraOffset = new Vec3();
	private final float cos1, cos2, sin1, sin2;

	public CloudLayer(VolClouds volClouds, float height, float alpha, float beta, float radius,
			float phi, int na, int nb, int nc, float a, float b, float c, int position) {
		this.volClouds = volClouds;
		this.height = height;
		this.alpha = alpha;
		this.beta = beta;
		this.radius = radius;
		this.phi = phi;
		this.na = na;
		this.nb = nb;
		this.nc = nc;
		this.a = a;
		this.b = b;
		this.c = c;
		this.position = position;
		// The sector's two edges, at angles position * phi and (position + 1) * phi, computed
		// once. phi = pi / 8 with position 2 spans pi / 4 to 3 pi / 8.
		cos1 = MathFunc.cos(position * phi);
		cos2 = MathFunc.cos((position + 1) * phi);
		sin1 = MathFunc.sin(position * phi);
		sin2 = MathFunc.sin((position + 1) * phi);
	}

	/** Creates the slices' geometry and places them. */
	public void build() {
		// Each slice takes four vertices and two triangles.
		final int slices = na + nb + nc;
		final Faces faces = new Faces(slices * 2);
		for (int s = 0; s < slices; s++) {
			// Triangles (0, 1, 2) and (2, 1, 3) of each quad. Vertices 0 and 1 are the bottom
			// edge, 2 and 3 the top.
			faces.set(s * 2, s * 4, s * 4 + 1, s * 4 + 2);
			faces.set(s * 2 + 1, s * 4 + 2, s * 4 + 1, s * 4 + 3);
		}
		final VertexData vertices = new VertexData();
		vertices.positions = new Vec3Array(slices * 4);
		vertices.texCoords = new Vec2Array(slices * 4);
		vertices.colors = new ColorArray(slices * 4);
		geometry = new GeometryData(new FaceData(faces, vertices), -1);
		// Fills the new arrays with the stored displacement and camera offset.
		updateGeometry();
	}

	public void destroy() {
		// Until build runs again, update only stores its arguments.
		geometry = null;
	}

	/** Moves the slices by the displacement (within one cell) for the view, camera at cameraOffset from the node. */
	public void update(View view, Vec3 displacement, Vec3 cameraOffset) {
		// Copied, so the caller may reuse its vectors.
		this.displacement.set(displacement);
		this.cameraOffset.set(cameraOffset);
		// Without geometry the values are kept for the next build.
		if (geometry != null) updateGeometry();
	}

	private void updateGeometry() {
		int slice = 0;
		// Slices are written outermost first, so the slice index grows toward the centre. Zones
		// b..c, a..b and 0..a use displacement z, y and x respectively.
		for (int k = 0; k < nc; k++) setSlice(slice++, b, c, nc, k, displacement.z);
		for (int k = 0; k < nb; k++) setSlice(slice++, a, b, nb, k, displacement.y);
		for (int k = 0; k < na; k++) setSlice(slice++, 0, a, na, k, displacement.x);
		geometry.onVerticesChanged(false);
	}

	/** Slice k of a zone from inner to outer in count steps, moved inward by move. */
	private void setSlice(int slice, float inner, float outer, int count, int k, float move) {
		// Worked example: b = 50, c = 100, nc = 5 gives step 10. Slice k = 0 lies at 100 - move
		// and k = 4 at 60 - move.
		final float step = (outer - inner) / count;
		final float r = outer - step * k - move;
		float opacity = 1;
		// The outermost slice fades in and the innermost fades out as move grows. Move 2.5 of step
		// 10 gives 0.25 and 0.75. With count 1, only the first rule applies.
		if (k == 0) opacity = move / step;
		else if (k == count - 1) opacity = 1 - move / step;
		// Keeps opacity in [0, 1] when move falls outside [0, step].
		opacity = MathFunc.clamp(opacity, 0, 1);

		final VertexData v = geometry.getVertices();
		// White, with the opacity as alpha from 0 to 255.
		final byte[] color = {(byte) 255, (byte) 255, (byte) 255, (byte) Math.round(opacity * 255)};
		final int first = slice * 4;
		// Both edges of the sector at radius r: bottom at y 0, top at height.
		setVertex(v, first, r * cos1, 0, r * sin1, color);
		setVertex(v, first + 1, r * cos2, 0, r * sin2, color);
		setVertex(v, first + 2, r * cos1, height, r * sin1, color);
		setVertex(v, first + 3, r * cos2, height, r * sin2, color);
	}

	/**
	 * Texture coordinates read offset and cameraOffset here, so a change to offset shows only at
	 * the next update or build.
	 */
	private void setVertex(VertexData v, int i, float x, float y, float z, byte[] color) {
		v.positions.set(i, x, y, z);
		// Noise coordinates: the world position (camera relative) plus the wind offset, per radius.
		v.texCoords.set(i, (x + cameraOffset.x + offset.x) / radius, (z + cameraOffset.z + offset.y) / radius);
		v.colors.set(i, color);
	}
}
