/*
 * Holds a single export flag, lzma, which copyFrom copies across.
 */
package app;

public final class ExportSettings {
	public boolean lzma;

	private void copyFrom(ExportSettings settings) {
		this.lzma = settings.lzma;
	}
}
