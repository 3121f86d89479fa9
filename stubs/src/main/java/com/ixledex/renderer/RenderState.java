// Stand-in for the engine's com.ixledex.renderer.RenderState: the fixed GL state (blending, depth, colour) a draw uses.
package com.ixledex.renderer;

import com.ixledex.math.Color4;
import com.ixledex.texture.TextureID;

public class RenderState
{
    public static final RenderState RENDERSTATE_DEFAULT = new RenderState();
    public static final RenderState RENDERSTATE_DEPTH_NOTEST = new RenderState();

    static
    {
        RENDERSTATE_DEPTH_NOTEST.depthTest = false;
    }

    public TextureID.AlphaMode blending;
    public boolean depthTest = true;
    public boolean depthWrite = true;
    public final Color4 color = new Color4(1, 1, 1, 1);
}
