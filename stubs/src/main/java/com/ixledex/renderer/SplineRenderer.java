// Stand-in for the engine's com.ixledex.renderer.SplineRenderer: draws a spline's curve and control points with
// its settings (nothing is drawn).
package com.ixledex.renderer;

import com.ixledex.camera.ICamera;
import com.ixledex.opengl.helper.Picker;
import com.ixledex.spline.Spline;

public class SplineRenderer
{
    private ICamera camera;
    private float scale = 1;
    private boolean selected;
    private boolean renderPosition;
    private boolean renderOrientation;
    private boolean renderTangent;

    public void setCamera(ICamera camera)
    {
        this.camera = camera;
    }

    public ICamera getCamera()
    {
        return camera;
    }

    public void setScale(float scale)
    {
        this.scale = scale;
    }

    public float getScale()
    {
        return scale;
    }

    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }

    public boolean isSelected()
    {
        return selected;
    }

    public void setRenderPosition(boolean render)
    {
        renderPosition = render;
    }

    public boolean isRenderPosition()
    {
        return renderPosition;
    }

    public void setRenderOrientation(boolean render)
    {
        renderOrientation = render;
    }

    public boolean isRenderOrientation()
    {
        return renderOrientation;
    }

    public void setRenderTangent(boolean render)
    {
        renderTangent = render;
    }

    public boolean isRenderTangent()
    {
        return renderTangent;
    }

    /** Draws the spline, or its picking colours when a picker is given. */
    public void render(Renderer renderer, Spline spline, Picker picker)
    {
    }
}
