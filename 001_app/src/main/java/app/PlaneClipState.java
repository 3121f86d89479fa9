/*
 * Pairs a clip plane with an invert flag, both fixed at construction, as a hidden attribute.
 */
package app;

import com.ixledex.math.Plane;

public final class PlaneClipState implements HiddenAttribute {
	private final Plane plane;
	private final boolean invert;

	public PlaneClipState(Plane plane, boolean invert) {
		this.plane= plane;
		this.invert= invert;
	}
}
