/*
 * Contract for objects drawn with a renderer for a named surface.
 */
package com.ixledex.effects.utils;

import com.ixledex.renderer.Renderer;

public interface ISurfaceRenderable {
	
	public void render(Renderer renderer, String surfaceName);
	
}
