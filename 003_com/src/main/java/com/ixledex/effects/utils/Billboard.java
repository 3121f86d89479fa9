/*
 * Holds one quad's placement and look: position, normal, up direction, size and color, each passed
 * through set/get pairs where getters write into a caller-supplied object instead of returning the
 * field.
 */
package com.ixledex.effects.utils;

import com.ixledex.math.Color4;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;

public class Billboard {
	
	private final Vec3 position = new Vec3();
	private final Vec3 normal = new Vec3();
	/**
	 * Defaults to +Y; Billboards uses this as the quad's up axis only in the per-billboard align
	 * mode.
	 */
	private final Vec3 direction = new Vec3(0, 1, 0);
	
	/**
	 * Full width (x) and height (y), read directly by Billboards, which halves each to offset the
	 * four corners from the position.
	 */
	protected final Vec2 size = new Vec2(1, 1);
	protected final Color4 color = new Color4(1, 1, 1, 1);
	
	public Billboard() {
		super();
	}
	
	// ---------------- //
	
	public void setPosition(Vec3 position) {
		this.position.set(position);
	}
	
	public void getPosition(Vec3 position) {
		position.set(this.position);
	}
	
	public void setNormal(Vec3 normal) {
		this.normal.set(normal);
	}
	
	public void getNormal(Vec3 normal) {
		normal.set(this.normal);
	}
	
	public void setDirection(Vec3 direction) {
		this.direction.set(direction);
	}
	
	public void getDirection(Vec3 direction) {
		direction.set(this.direction);
	}
	
	// ---------------- //
	
	public void setSize(Vec2 size) {
		this.size.set(size);
	}
	
	public void getSize(Vec2 size) {
		size.set(this.size);
	}
	
	public void setColor(Color4 color) {
		this.color.set(color);
	}
	
	public void getColor(Color4 color) {
		color.set(this.color);
	}
	
}
