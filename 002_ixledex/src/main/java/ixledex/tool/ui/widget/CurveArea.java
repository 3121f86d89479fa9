/*
 * A button that draws, inside its viewport, an optional filled curve with an outline, optional
 * vertical bars and an optional vertical cursor line, all given as points in 0..1 coordinates
 * scaled to the viewport size. renderGL first draws the base button, then sends each shape through
 * the shared Renderer batch. Colours come from mutable four-float RGBA arrays, and subclasses
 * supply the data through the protected setters.
 */
package ixledex.tool.ui.widget;

import com.ixledex.camera.Viewport;
import com.ixledex.math.Color4;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.shape.ShapeRenderer;
import com.ixledex.shape.IShapeRepresentation;
import com.ixledex.shape.geometry.Lines;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Button;

public class CurveArea extends Button {

	/** Default curve color is transparent/invisible. */
	private final float[] curveColor = new float[] {1f, 1f, 1f, 0f};
	/** Default curve fill color is transparent/invisible. */
	private final float[] curveFillColor = new float[] {1f, 1f, 1f, 0f};
	/** Default cursor color is transparent/invisible. */
	private final float[] cursorColor = new float[] {1f, 1f, 1f, 0f};
	
	/**
	 * Scratch buffer for two xyz vertices, the baseline point and the data point of one column,
	 * reused for every point.
	 */
	private final float[] curveVertices = new float[2 * 3];
	/**
	 * Scratch buffer for one xyz vertex; only the first three slots are written.
	 */
	private final float[] lineVertices = new float[2 * 3];
	
	private Vec2[] curve;
	private Vec2[] bars;
	
	/**
	 * Any negative value means no cursor; renderGL draws the cursor only when the value is zero or
	 * more.
	 */
	private float cursorPosition = -1f;
	private int cursorSize = 1;
	
	public CurveArea() {
		setStyle(null);
	}
	
	@Override
	protected void renderGL(UI ui) {
		super.renderGL(ui);
		
		Vec2[] curve = this.curve;
		Vec2[] bars = this.bars;
		// With neither a curve nor bars nothing is drawn, not even a cursor whose position is set.
		if (curve == null && bars == null)
			return;
		
		IGLApi glApi = ui.getSpriteRenderer().getGLApi();
		IGL gl = glApi.getGL();
		
		GLc glc = gl.getGLc();
		Batch batch = Renderer.get().getBatch();
		
		Viewport vp = getViewportInternal();
		
		int x = vp.x;
		int y = vp.y;
		int w = vp.width;
		int h = vp.height;
		
		final Vec3 tmp0 = new Vec3();
		final Vec3 tmp1 = new Vec3();
		
		// GL_BLEND
		gl.glEnable(3042);
		gl.glLineWidth(2f);
		// A single point cannot form a strip, so the curve needs at least two points.
		if (curve != null && curve.length > 1) {
			glc.setColor(curveFillColor[0], curveFillColor[1], curveFillColor[2], curveFillColor[3]);
			
			int numVertices = curve.length * 2;
			// Each point adds a baseline vertex and a top vertex, and a strip of n vertices holds
			// n-2 triangles; 4 points give 8 vertices and 18 indices.
			int numIndices = (numVertices-2) * 3;
			batch.reserve(numVertices, numIndices, Batch.PolygonType.TRIANGLES);
			batch.alloc(false, false, false);

			for (Vec2 point : curve) {
				// Maps 0..1 into pixels: point.x = 0.5 in a viewport at x = 10 with width 200
				// lands at 110.
				curveVertices[0] = x + point.x * w;
				curveVertices[1] = y;
				curveVertices[2] = 0f;
				curveVertices[3] = x + point.x * w;
				curveVertices[4] = y + point.y * h;
				curveVertices[5] = 0f;

				batch.putVertex(2, curveVertices, null, null, null);
			}

			batch.putTriangleStrip();
			if (batch.rewind())
				batch.render(glApi, false, false);
			batch.free();

			glc.setColor(curveColor[0], curveColor[1], curveColor[2], curveColor[3]);
			
			numVertices = curve.length;
			// A line strip through n points has n-1 segments of two indices each; 4 points give 6
			// indices.
			numIndices = (numVertices-1) * 2;
			batch.reserve(numVertices, numIndices, Batch.PolygonType.LINES);
			batch.alloc(false, false, false);
			
			for (Vec2 point : curve) {
				lineVertices[0] = x + point.x * w;
				lineVertices[1] = y + point.y * h;
				lineVertices[2] = 0f;
				
				batch.putVertex(lineVertices, null, null, null);
			}

			batch.putLineStrip();
			if (batch.rewind())
				batch.render(glApi, false, false);
			batch.free();
		}
		
		gl.glLineWidth(1f);
		if (bars != null) {
			// Bars reuse the curve colour but are drawn at line width 1, set just above.
			glc.setColor(curveColor[0], curveColor[1], curveColor[2], curveColor[3]);
			
			int numVertices = bars.length * 2;
			int numIndices = numVertices;
			batch.reserve(numVertices, numIndices, Batch.PolygonType.LINES);
			batch.alloc(false, false, false);
			
			for (Vec2 point : bars) {
				curveVertices[0] = x + point.x * w;
				curveVertices[1] = y;
				curveVertices[2] = 0f;
				curveVertices[3] = x + point.x * w;
				curveVertices[4] = y + point.y * h;
				curveVertices[5] = 0f;

				batch.putVertex(2, curveVertices, null, null, null);
			}
			
			// Bar i is one segment joining vertices 2i and 2i+1, from the baseline up to its
			// height.
			for (int i = 0; i < bars.length; i++) {
				batch.putLine(i*2, i*2+1);
			}
			
			if (batch.rewind())
				batch.render(glApi, false, false);
			batch.free();
		}
		
		if (cursorPosition >= 0f) {
			float curX = x + cursorPosition * w;
			
			tmp0.set(curX, y, 0f);
			// The top end at y+h+1 reaches one pixel past the top of the viewport.
			tmp1.set(curX, y+h+1, 0f);
			
			gl.glLineWidth(cursorSize);
			glc.setColor(cursorColor[0], cursorColor[1], cursorColor[2], cursorColor[3]);
			
			ShapeRenderer.renderShape(glApi, false, null, new IShapeRepresentation[] {Lines.line(tmp0, tmp1)});
		}
		
		// Resets the colour to opaque white and the line width to 1 after the shapes are drawn.
		glc.setColor(1f, 1f, 1f, 1f);
		gl.glLineWidth(1f);
	}
	
	protected final void setCurveColor(Color4 color) {
		curveColor[0] = color.r;
		curveColor[1] = color.g;
		curveColor[2] = color.b;
		curveColor[3] = color.a;
	}
	
	/**
	 * Returns the live array, so writing into it changes the next render.
	 */
	public final float[] getCurveColor() {
		return curveColor;
	}
	
	protected final void setCurveFillColor(Color4 color) {
		curveFillColor[0] = color.r;
		curveFillColor[1] = color.g;
		curveFillColor[2] = color.b;
		curveFillColor[3] = color.a;
	}
	
	public final float[] getCurveFillColor() {
		return curveFillColor;
	}
	
	protected final void setCursorColor(Color4 color) {
		cursorColor[0] = color.r;
		cursorColor[1] = color.g;
		cursorColor[2] = color.b;
		cursorColor[3] = color.a;
	}
	
	public final float[] getCursorColor() {
		return cursorColor;
	}
	
	protected final void setCurve(Vec2[] curve) {
		this.curve = curve;
	}
	
	public final Vec2[] getCurve() {
		return curve;
	}
	
	protected final void setBars(Vec2[] bars) {
		this.bars = bars;
	}
	
	public final Vec2[] getBars() {
		return bars;
	}
	
	public final float getCursorPosition() {
		return cursorPosition;
	}
	
	protected final void setCursorPosition(float cursorPosition) {
		this.cursorPosition = cursorPosition;
	}
	
	public final int getCursorSize() {
		return cursorSize;
	}
	
	/**
	 * This int overload stores cursorSize, the cursor line width passed to glLineWidth.
	 */
	protected final void setCursorPosition(int cursorSize) {
		this.cursorSize = cursorSize;
	}
}
