/*
 * An asset library of RetargetInfo values keyed by strings; the no-argument constructor makes it
 * non-concurrent.
 */
package app;

import com.ixledex.model.asset.AssetLibrary;

public final class ShaderVariantLibrary extends AssetLibrary<String, RetargetInfo> {
	public ShaderVariantLibrary() {
		this(false);
	}

	public ShaderVariantLibrary(boolean concurrent) {
		super(concurrent);
	}
}
