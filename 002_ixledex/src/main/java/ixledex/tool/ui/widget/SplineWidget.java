package ixledex.tool.ui.widget;

import com.ixledex.math.Color4;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.Renderer;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Widget;

/**
 * Cubic Bezier curve between two points given in screen pixels. Each end leaves along its tangent;
 * the control points lie on the tangents at half the horizontal distance between the ends, so a
 * (1, 0) tangent at both ends gives the usual S-shaped link of a node graph.
 */
public class SplineWidget extends Widget {

	private static final int SEGMENTS = 32;

	/**
	 * Reused for every vertex of every frame; z is always 0.
	 */
	private final float[] vertex = new float[3];

	private int x1, y1, x2, y2;
	/**
	 * Both tangents default to (1, 0).
	 */
	private int tangentX1 = 1, tangentY1, tangentX2 = 1, tangentY2;
	private Color4 color = Color4.WHITE;

	public SplineWidget() {
		setStyle(null);
	}

	public final void setPoint1(int x, int y) {
		this.x1 = x;
		this.y1 = y;
	}

	public final void setPoint2(int x, int y) {
		this.x2 = x;
		this.y2 = y;
	}

	public final void setTangent1(int x, int y) {
		this.tangentX1 = x;
		this.tangentY1 = y;
	}

	public final void setTangent2(int x, int y) {
		this.tangentX2 = x;
		this.tangentY2 = y;
	}

	public final void setColor(Color4 color) {
		this.color = color;
	}

	public final Color4 getColor() {
		return color;
	}

	/**
	 * The point of the curve at t in [0, 1], written into store as (x, y).
	 */
	public final float[] getPoint(float t, float[] store) {
		// Worked example: ends at x 0 and 100 give reach 50, so with (1, 0) tangents both control
		// points sit at x 50. Vertically stacked ends still get a reach of 1.
		float reach = Math.max(Math.abs(x2 - x1) / 2f, 1f);
		float cx1 = x1 + tangentX1 * reach, cy1 = y1 + tangentY1 * reach;
		// The second tangent is subtracted, so it points the way the curve travels into point 2.
		float cx2 = x2 - tangentX2 * reach, cy2 = y2 - tangentY2 * reach;
		float u = 1f - t;
		// Cubic Bernstein weights sum to 1, so t = 0 gives point 1 and t = 1 gives point 2.
		float a = u * u * u, b = 3f * u * u * t, c = 3f * u * t * t, d = t * t * t;
		store[0] = a * x1 + b * cx1 + c * cx2 + d * x2;
		store[1] = a * y1 + b * cy1 + c * cy2 + d * y2;
		return store;
	}

	@Override
	protected void renderGL(UI ui) {
		super.renderGL(ui);

		IGLApi glApi = ui.getSpriteRenderer().getGLApi();
		IGL gl = glApi.getGL();
		GLc glc = gl.getGLc();
		Batch batch = Renderer.get().getBatch();

		// GL_BLEND
		gl.glEnable(3042);
		gl.glLineWidth(2f);
		glc.setColor(color.r, color.g, color.b, color.a);

		// 33 points bound 32 line pieces, each piece having two ends (64).
		batch.reserve(SEGMENTS + 1, SEGMENTS * 2, Batch.PolygonType.LINES);
		batch.alloc(false, false, false);
		// i runs up to SEGMENTS inclusive, so the last vertex lands on point 2.
		for (int i = 0; i <= SEGMENTS; i++) {
			getPoint(i / (float) SEGMENTS, vertex);
			vertex[2] = 0f;
			batch.putVertex(vertex, null, null, null);
		}
		batch.putLineStrip();
		if (batch.rewind())
			batch.render(glApi, false, false);
		batch.free();

		// Restores white and width 1 for whatever draws next.
		glc.setColor(1f, 1f, 1f, 1f);
		gl.glLineWidth(1f);
	}
}
