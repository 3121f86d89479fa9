// Stand-in for the engine's com.ixledex.renderer.LightRenderer: draws light icons (nothing here) with its settings.
package com.ixledex.renderer;

import com.ixledex.gamekit.component.ILightComponent;
import com.ixledex.light.Light;
import com.ixledex.light.Lights;

public class LightRenderer
{
    /** Buffers kept between frames for drawing lights. */
    public static class LightRenderData
    {
        /** Frees the buffers; nothing is held here. */
        public void destroy(com.ixledex.opengl.IGLApi api)
        {
        }
    }

    private LightRenderData renderData;
    private float sizeAtInfinite = 1;

    public void setRenderData(LightRenderData data)
    {
        renderData = data;
    }

    public LightRenderData getRenderData()
    {
        return renderData;
    }

    public void setSizeAtInfinite(float size)
    {
        sizeAtInfinite = size;
    }

    public float getSizeAtInfinite()
    {
        return sizeAtInfinite;
    }

    public void render(Renderer renderer, Lights<Light> lights)
    {
    }

    public void render(Renderer renderer, ILightComponent light)
    {
    }
}
