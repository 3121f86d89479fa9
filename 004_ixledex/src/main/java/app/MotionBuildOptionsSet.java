/*
 * Stores motion export settings by name, a dirty marker, and whether the first frame is ignored.
 * getDefaultOptions turns that last flag into Skeleton.IGNORE_FIRST_FRAME or 0.
 */
package app;

import java.util.TreeMap;

public final class MotionBuildOptionsSet {
	/**
	 * getEntry, getForPlatform and getOptions all read this map, and each returns null for an
	 * unknown name.
	 */
	public final TreeMap<String, ExportSettings> entries = new TreeMap<String, ExportSettings>();

	public final ExportSettings getEntry(String name) {
		return entries.get(name);
	}

	private boolean dirty;
	private boolean ignoreFirstFrame;

	/**
	 * Same as getEntry (the name the retargeted motions use).
	 */
	public final ExportSettings getForPlatform(String platform) {
		return getEntry(platform);
	}

	public final ExportSettings getOptions(String platform) {
		return getEntry(platform);
	}

	/** The retargeting options of the motion (Skeleton.IGNORE_FIRST_FRAME). */
	public final int getDefaultOptions() {
		return ignoreFirstFrame ? com.ixledex.model.Skeleton.IGNORE_FIRST_FRAME : 0;
	}

	public final boolean isIgnoreFirstFrame() {
		return ignoreFirstFrame;
	}

	public final void setIgnoreFirstFrame(boolean value) {
		ignoreFirstFrame = value;
	}

	public MotionBuildOptionsSet() {

	}

	public final boolean isDirty() {
		return dirty;
	}

	public final void setDirty(boolean value) {
		dirty = value;
	}
}
