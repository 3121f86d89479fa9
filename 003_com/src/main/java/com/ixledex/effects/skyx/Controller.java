package com.ixledex.effects.skyx;

import com.ixledex.math.Vec3;

/**
 * Supplies sun and moon placement, written into vectors the caller supplies.
 */
public interface Controller {
	public void update(float timeMultiplier);
	
	/** Get Sun direction. */
	public void getSunDirection(Vec3 output);
	
	/** Get Moon direction. */
	public void getMoonDirection(Vec3 output);
	
	/** Get Moon photo phase. */
	public float getMoonPhase();
}
