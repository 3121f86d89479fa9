// Stand-in for the engine's com.ixledex.renderer.RenderOptions: how models are drawn (render mode bits, lights,
// picking, bounding volumes, clip planes, transparency).
package com.ixledex.renderer;

import com.ixledex.light.Light;
import com.ixledex.light.Lights;
import com.ixledex.math.Plane;
import com.ixledex.opengl.helper.Picker;
import com.ixledex.util.Array;

public class RenderOptions
{
    private int renderMode;
    private Lights<Light> lights;
    private boolean picking;
    private boolean pickingRootModelOnly;
    private Picker pickingPicker;
    private int boundingVolumeOptions;
    private boolean drawBoundingVolume;
    private Array<Plane> clipPlanes = new Array<>();
    private float transparentAlpha = 1;

    /** The name of the material surface drawn (null: each material's default surface). */
    private String surface;

    public String getSurface()
    {
        return surface;
    }

    public void setSurface(String surface)
    {
        this.surface = surface;
    }

    public int getRenderMode()
    {
        return renderMode;
    }

    public void setRenderMode(int renderMode)
    {
        this.renderMode = renderMode;
    }

    public Lights<Light> getLights()
    {
        return lights;
    }

    public void setLights(Lights<Light> lights)
    {
        this.lights = lights;
    }

    public boolean isPicking()
    {
        return picking;
    }

    public void setPicking(boolean picking)
    {
        this.picking = picking;
    }

    public boolean isPickingRootModelOnly()
    {
        return pickingRootModelOnly;
    }

    public void setPickingRootModelOnly(boolean rootOnly)
    {
        pickingRootModelOnly = rootOnly;
    }

    public Picker getPickingPicker()
    {
        return pickingPicker;
    }

    public void setPickingPicker(Picker picker)
    {
        pickingPicker = picker;
    }

    public int getBoundingVolumeOptions()
    {
        return boundingVolumeOptions;
    }

    public void setBoundingVolumeOptions(int options)
    {
        boundingVolumeOptions = options;
    }

    public boolean isDrawBoundingVolume()
    {
        return drawBoundingVolume;
    }

    public void setDrawBoundingVolume(boolean draw)
    {
        drawBoundingVolume = draw;
    }

    public Array<Plane> getClipPlanes()
    {
        return clipPlanes;
    }

    /** Null stands for no clip plane. */
    public void setClipPlanes(Array<Plane> planes)
    {
        clipPlanes = planes != null ? planes : new Array<>();
    }

    public float getTransparentAlpha()
    {
        return transparentAlpha;
    }

    public void setTransparentAlpha(float alpha)
    {
        transparentAlpha = alpha;
    }
}
