package soldelio.water;

/**
 * A box of cloud cells stirred by the automaton (DataManager.applyDisturbances): centre and
 * half-size in cells, and the squared radii of the ellipsoid inside it.
 */
public final class Disturbance {
	public int centerX, centerY, centerZ;
	public int rangeX, rangeY, rangeZ;
	/**
	 * Squared, so they are compared with squared distances.
	 */
	public float scaleX, scaleY, scaleZ;
}
