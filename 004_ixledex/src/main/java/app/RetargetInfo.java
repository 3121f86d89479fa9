package app;

import java.util.TreeMap;
import java.util.TreeSet;

public final class RetargetInfo {

	private final TreeMap<String, String> defines = new TreeMap<String, String>();
	private final TreeSet<String> flags = new TreeSet<String>();
	private boolean optimized = false;

	/**
	 * Returns the live map, not a copy. Callers change the defines in place.
	 */
	public final TreeMap<String, String> getDefines() {
		return defines;
	}

	public final TreeSet<String> getFlags() {
		return flags;
	}

	public final void setOptimized(boolean value) {
		optimized = value;
	}

	public final boolean isOptimized() {
		return optimized;
	}

	// The names the retarget files and the retargeting use for the members above: the defines
	// map each model joint to its motion joint, the flags are the joints kept at their bind pose
	// (scaled along), and the optimized flag reorients the last joint.

	public final TreeMap<String, String> getModelToMotion() {
		return defines;
	}

	public final TreeMap<String, String> getMappedJoints() {
		return defines;
	}

	public final TreeSet<String> getKeepKindPoses() {
		return flags;
	}

	public final TreeSet<String> getScaledJoints() {
		return flags;
	}

	public final boolean isReorientLastJoint() {
		return optimized;
	}

	public final void setReorientLastJoint(boolean value) {
		optimized = value;
	}

	/** The retargeting options of this mapping (Skeleton.REORIENT_LAST_JOINT). */
	public final int getOptions() {
		return optimized ? com.ixledex.model.Skeleton.REORIENT_LAST_JOINT : 0;
	}
}
