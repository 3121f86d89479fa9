/*
 * Draws the terrain model of a WorldScene for a named surface, setting that surface on the
 * terrain's render options just before each render call.
 */
package app;

import com.ixledex.effects.utils.ISurfaceRenderable;
import com.ixledex.model.Model;
import com.ixledex.renderer.Renderer;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level= AccessLevel.PRIVATE, makeFinal= true) @RequiredArgsConstructor(access= AccessLevel.PRIVATE)
public final class ModelSurfaceRenderer implements ISurfaceRenderable {
	private final WorldScene host;

	/**
	 * Renders the loaded model with the given surface, if it is loaded
	 */
	@Override public final void render(Renderer renderer, String surface) {
		Model model= host.getTerrain().getModelIfLoaded();
		// The call does nothing until the terrain's model has loaded.
		if(model==null) return;
		// The options object belongs to the terrain, so the surface set here stays set after this
		// call returns.
		host.getTerrain().renderOptions.setSurface(surface);
		renderer.render(model, host.getTerrain().renderOptions);
	}
}
