/*
 * Maps texture names to their import settings and owns a single TextureParam. Private helpers
 * compare that param with another one or overwrite it from another one, value by value.
 */
package app;

import com.ixledex.texture.TextureParam;

import java.util.TreeMap;

/** Import settings of textures by name, with the texture parameters they share. */
public final class TextureSettingsProvider {
	/**
	 * getSettingsFor returns null for a name that has no entry here.
	 */
	public final TreeMap<String, TextureImportSettings> settings = new TreeMap<String, TextureImportSettings>();
    public final TextureParam textureParam = new TextureParam();

	public final TextureImportSettings getSettingsFor(String name) {
		return settings.get(name);
	}

	/**
	 * Two params match only when mipmapping, both filters, anisotropic degree and LOD bias are all
	 * equal.
	 */
	private boolean matchesParam(TextureParam textureParam) {
		if (this.textureParam.isMipmap() != textureParam.isMipmap() ||
				this.textureParam.getMinFilter() != textureParam.getMinFilter() ||
				this.textureParam.getMagFilter() != textureParam.getMagFilter() ||
				this.textureParam.getAnisotropicDegree() != textureParam.getAnisotropicDegree() ||
				this.textureParam.getLodBias() != textureParam.getLodBias())
			return false;
		else
			return true;
	}

	/**
	 * Copies the same five values that matchesParam checks into the owned param; the final field
	 * keeps the same object, and only its values change.
	 */
	private void copyTextureParam(TextureParam textureParam) {
		this.textureParam.setMipmap(textureParam.isMipmap());
		this.textureParam.setMinFilter(textureParam.getMinFilter());
		this.textureParam.setMagFilter(textureParam.getMagFilter());
		this.textureParam.setAnisotropicDegree(textureParam.getAnisotropicDegree());
		this.textureParam.setLodBias(textureParam.getLodBias());
	}
}
