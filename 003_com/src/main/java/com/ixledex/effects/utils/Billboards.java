/*
 * Turns a list of Billboard objects into quads and draws them through every pass of a
 * MultiSurface. update must run before render with the current View, because it stores the
 * modelview's forward vector in lookForward. For the common-direction and point modes it also
 * fills the shared right and up axes that render uses for every quad. In the per-billboard mode,
 * render recomputes right and up for each billboard from its own direction. All quads go into one
 * batch, which is drawn once per pass after syncing the pass's shader state with the uniforms
 * given to setUniform.
 */
package com.ixledex.effects.utils;

import com.ixledex.camera.View;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec3;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.BatchUtil;
import com.ixledex.renderer.Renderer;
import com.ixledex.shader.ShaderState;
import com.ixledex.util.Array;
import com.ixledex.util.IValueCopy;

public class Billboards {
	
	public static enum AlignMode {
		/** Align all the billboards to a common direction. The common direction can be set through {@link Billboards#setDirection(Vec3)}. */
		CommonDirection,
		/** Align every billboard to its own direction, see {@link Billboard#setDirection(Vec3)}. */
		BillboardDirection,
		/** Align all the billboards to the view plane, using the view's left and up vectors. */
		Point
	}
	
	private boolean visible = true;
	
	private final Vec3 direction = new Vec3();
	private AlignMode alignMode = AlignMode.Point;
	private boolean normalEnabled = false;
	
	private final Array<Billboard> billboards = new Array<Billboard>();
	private final ShaderState shaderState = new ShaderState();
	
	/**
	 * Scratch axes shared between update and render; each quad's corners are offset from its
	 * position along right and up.
	 */
	private final Vec3 lookForward = new Vec3();
	private final Vec3 right = new Vec3();
	private final Vec3 up = new Vec3();
	
	public Billboards() {
		super();
	}
	
	// ---------------- //
	
	public boolean isEmpty() {
		return this.billboards.isEmpty();
	}
	
	public int getNumBillboards() {
		return this.billboards.size();
	}
	
	public Billboard getBillboard(int index) {
		return this.billboards.get(index);
	}
	
	// ---------------- //
	
	public void addBillboard(Billboard billboard) {
		this.billboards.add(billboard);
	}
	
	public boolean removeBillboard(Billboard billboard) {
		return this.billboards.remove(billboard);
	}
	
	// ---------------- //
	
	public void destroy() {
		this.billboards.clear();
	}
	
	// ---------------- //
	
	public void update(View view) {
		Mat4x4 modelview = view.modelview.getMatrix();
		
		//-- Find out the view matrix forward vector
		modelview.getLookAtForward(this.lookForward);
		
		//-- Update the right and up vectors
		if (this.alignMode==AlignMode.CommonDirection) {
			this.up.set(this.direction);
			// The common direction becomes every quad's up axis, and right is derived from it and
			// the view's forward vector.
			this.right.normal(this.lookForward, this.up);
		} else if (this.alignMode==AlignMode.Point) {
			modelview.getLookAtLeft(this.right);
			// The view's left vector is negated to get right, so the +w2 corners lie to the
			// viewer's right.
			this.right.multiply(-1);
			modelview.getLookAtUp(this.up);
		}
	}
	
	// ---------------- //
	
	public void render(Renderer renderer, MultiSurface multiSurface) {
		// A hidden or empty set returns before anything is reserved in the batch.
		if (!this.visible || this.billboards.isEmpty()) return;
		
		final BatchUtil b = BatchUtil.get();
		final int numBillboards = this.billboards.size();
		// Each quad needs four vertices and six indices; for example, 10 billboards reserve 40
		// vertices and 60 indices.
		final int ensuredVertexCount = 4 * numBillboards;
		final int ensuredIndexCount = 6 * numBillboards;
		
		// Batch index of the current quad's first vertex, advanced by 4 after each billboard.
		int vertexOffset = 0;
		Batch batch = Renderer.get().getBatch();
		batch.reserve(ensuredVertexCount, ensuredIndexCount, Batch.PolygonType.TRIANGLES);
		batch.alloc(true, this.normalEnabled, true);
		
		for (int i=0; i<numBillboards; i++) {
			Billboard particle = this.billboards.get(i);
			
			//-- Align the billboard to its own direction
			if (this.alignMode==AlignMode.BillboardDirection) {
				particle.getDirection(this.up);
				this.right.normal(this.lookForward, this.up);
			}
			
			particle.getPosition(b.pos2);
			particle.getNormal(b.nrm);
			
			// Half extents: a size of (2, 1) gives w2 = 1 and h2 = 0.5, so the corners sit at
			// position ± right·1 ± up·0.5.
			final float w2 = particle.size.x / 2;
			final float h2 = particle.size.y / 2;
			final byte[] color = b.c(particle.color);
			
			// Corners are written top-left, bottom-left, bottom-right, top-right with UVs (0,1),
			// (0,0), (1,0), (1,1), and the quad indices below follow that order.
			batch.putVertex(b.pos(b.pos.addScale(b.pos2, this.right, -w2).addScale(b.pos, this.up, +h2)), b.uv(0, 1), b.n(b.nrm), color);
			batch.putVertex(b.pos(b.pos.addScale(b.pos2, this.right, -w2).addScale(b.pos, this.up, -h2)), b.uv(0, 0), b.n(b.nrm), color);
			batch.putVertex(b.pos(b.pos.addScale(b.pos2, this.right, +w2).addScale(b.pos, this.up, -h2)), b.uv(1, 0), b.n(b.nrm), color);
			batch.putVertex(b.pos(b.pos.addScale(b.pos2, this.right, +w2).addScale(b.pos, this.up, +h2)), b.uv(1, 1), b.n(b.nrm), color);
			batch.putQuadAsTriangle(vertexOffset, vertexOffset+1, vertexOffset+2, vertexOffset+3);
			
			vertexOffset += 4;
		}
		
		// Passes are drawn only when rewind returns true, while free runs in both cases.
		if (batch.rewind()) {
			// Render all the passes of the given surface
			for (int i=0; i<multiSurface.getNumPasses(); i++) {
				final MaterialPass pass = multiSurface.getPass(i);
				final ShaderState passShaderState = pass.getMaterialSurface().getSurfaceShader(null, -1, -1).getState();
				// Each pass's shader state is synced with this object's uniforms just before that
				// pass is drawn.
				passShaderState.syncValues(this.shaderState);
				renderer.render(batch, null, pass.getEngineMaterial(), 1);
			}
		}
		batch.free();
	}
	
	// ---------------- //
	
	public void setDirection(Vec3 direction) {
		this.direction.set(direction);
	}
	
	public void getDirection(Vec3 direction) {
		direction.set(this.direction);
	}
	
	/**
	 * Uniforms stored here are applied to every pass of the MultiSurface at each render call.
	 */
	public <T extends IValueCopy<T>> void setUniform(String uniformName, T uniformValue) {
		this.shaderState.setOrAddUniform(uniformName, uniformValue);
	}
	
	// ---------------- //
	
	public boolean isVisible() {
		return this.visible;
	}
	
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	
	public AlignMode getAlignMode() {
		return this.alignMode;
	}
	
	public void setAlignMode(AlignMode alignMode) {
		this.alignMode = alignMode;
	}
	
	public boolean isNormalEnabled() {
		return this.normalEnabled;
	}
	
	public void setNormalEnabled(boolean flag) {
		this.normalEnabled = flag;
	}
	
}
