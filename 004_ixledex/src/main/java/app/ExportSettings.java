package app;

/**
 * Export switch for one motion entry, kept by name.
 */
public final class ExportSettings {
	public boolean enabled;

	private void copyFrom(ExportSettings settings) {
		this.enabled = settings.enabled;
	}
}
