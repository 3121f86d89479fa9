/*
 * Callbacks for a loaded model and for a loaded texture along with its loader.
 */
package app;

import com.ixledex.model.Model;
import com.ixledex.texture.TextureID;
import com.ixledex.texture.TextureLoader;

public interface ModelLoadListener
{
	void onModelLoaded(Model model);
	void onTextureLoaded(TextureLoader loader, TextureID textureID);
}
