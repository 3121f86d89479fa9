/*
 * Per-texture import options held in public fields: a size and a set of material flags that
 * callers read and write directly.
 */
package app;

import com.ixledex.math.Size;

public final class TextureImportSettings {
	public Size size;
	public boolean transparencyEnabled;
	public boolean emissionEnabled;
	public boolean twoSided;
	public boolean receiveLight;
	public boolean forceAlphaTest;
	public boolean useDiffuseAlpha;
	public boolean specularEnabled;
	public boolean diffuseEnabled;

	private boolean applyReceiveLight(boolean receiveLight) {
		boolean appliedValue = this.receiveLight && receiveLight;
		boolean isChanged = this.transparencyEnabled != appliedValue;
		this.transparencyEnabled = appliedValue;

		return isChanged;
	}

	/**
	 * Copies every field; size is assigned by reference, so both objects then share the same Size
	 * instance.
	 */
	private void copyFrom(TextureImportSettings settings) {
		this.size = settings.size;
		this.transparencyEnabled = settings.transparencyEnabled;
		this.emissionEnabled = settings.emissionEnabled;
		this.twoSided = settings.twoSided;
		this.receiveLight = settings.receiveLight;
		this.forceAlphaTest = settings.forceAlphaTest;
		this.useDiffuseAlpha = settings.useDiffuseAlpha;
		this.specularEnabled = settings.specularEnabled;
		this.diffuseEnabled = settings.diffuseEnabled;
	}
}
