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
}
