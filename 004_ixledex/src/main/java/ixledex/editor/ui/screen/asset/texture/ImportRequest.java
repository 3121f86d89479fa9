package ixledex.editor.ui.screen.asset.texture;

import com.ixledex.io.Stream;

/** Parameters of a texture import request. */
public final class ImportRequest {
	/** Texture stream */
	public Stream stream;
	/** Whether the texture is a normal map texture. */
	public boolean normalMap;
}
