// Stand-in for the engine's com.ixledex.ui.SpriteRenderer: the 2D batch that draws sprites, rectangles and text.
// Nothing is drawn: start/end only track whether a batch is open.
package com.ixledex.ui;

import com.ixledex.camera.Viewport;
import com.ixledex.font.Anchor;
import com.ixledex.font.IFont;
import com.ixledex.font.TextAlign;
import com.ixledex.math.Area;
import com.ixledex.math.Color4;
import com.ixledex.opengl.IGLApi;

public class SpriteRenderer
{
    private IGLApi gl;
    private boolean rendering;

    public void start(IGLApi gl, Viewport viewport)
    {
        this.gl = gl;
        rendering = true;
    }

    public void end()
    {
        rendering = false;
    }

    public boolean isRendering()
    {
        return rendering;
    }

    public IGLApi getGLApi()
    {
        return gl;
    }

    /** The area of the screen the UI covers; empty in the stand-in. */
    public Area getUiArea()
    {
        return new Area();
    }

    public boolean isShaderSupported()
    {
        return false;
    }

    public boolean isFixedPipelineSupported()
    {
        return false;
    }

    public void renderSprite(int x, int y, int width, int height, Sprite sprite, float alpha)
    {
    }

    public void renderRect(int x, int y, int width, int height, Color4 color, float alpha)
    {
    }

    public void renderText(IFont font, int size, boolean bold, String text, Anchor anchor, TextAlign align, int x,
            int y, Object clip, Color4 color, float alpha)
    {
    }
}
