package ixledex.editor.gl.versioning.history;

import ixledex.editor.BonzaiEditor;

/**
 * Marks an in-progress save by putting a marker object in the editor selection. begin reuses one
 * marker until commit or cancel clears it. An edit's begin and commit leave the project unsaved.
 */
public final class SaveGuard {

	private final BonzaiEditor editor;
	private Object marker;
	
	public SaveGuard(final BonzaiEditor editor) {
		this.editor = editor;
	}
	
	public final void begin() {
		if (marker == null)
			marker = new Object();
		editor.setSelection(marker);
		if (editor.getActiveWorld() != null)
			editor.getActiveWorld().getChangeTracker().markDirty();
	}
	
	public final void commit() {
		// Requires an active project; the marker is cleared only after the check returns.
		editor.getActiveWorld().getVersionManager().checkIsSnapshot();
		editor.getActiveWorld().getChangeTracker().markDirty();
		marker = null;
	}
	
	public final void cancel() {
		marker = null;
	}
}
