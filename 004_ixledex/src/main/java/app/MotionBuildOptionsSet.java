package app;

import java.util.TreeMap;

public final class MotionBuildOptionsSet {
	public final TreeMap<String, ExportSettings> entries = new TreeMap<String, ExportSettings>();

	/**
	 * Returns null for a name with no entry. Entries stay sorted by name.
	 */
	public final ExportSettings getEntry(String name) {
		return entries.get(name);
	}

	private boolean dirty;

	public MotionBuildOptionsSet() {

	}

	public final boolean isDirty() {
		return dirty;
	}

	public final void setDirty(boolean value) {
		dirty = value;
	}
}
