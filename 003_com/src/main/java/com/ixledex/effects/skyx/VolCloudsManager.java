// VolCloudsManager, part of SkyX: creates the volumetric clouds of a SkyX sky
// (as data) and holds their wind settings; nothing is drawn.
package com.ixledex.effects.skyx;

import com.ixledex.camera.View;
import com.ixledex.opengl.IGLApi;
import com.ixledex.renderer.Renderer;

public class VolCloudsManager
{
    private final SkyX skyX;
    private final VolClouds volClouds;
    private boolean created;
    private float radius;
    /**
     * The clouds get this value, scaled by the sky's time multiplier while auto update is on.
     */
    private float windSpeed = 800;
    private boolean autoUpdate = true;

    public VolCloudsManager(SkyX skyX)
    {
        this.skyX = skyX;
        // Made in the constructor, so getVolClouds is never null, even before create.
        volClouds = new VolClouds(this);
    }

    public SkyX getSkyX()
    {
        return skyX;
    }

    /** The clouds, present also before create. */
    public VolClouds getVolClouds()
    {
        return volClouds;
    }

    /** Creates the clouds for a skydome of the radius. */
    public void create(float radius)
    {
        this.radius = radius;
        created = true;
        // The speed is sent again on every create.
        _updateWindSpeedConfig();
    }

    public boolean isCreated()
    {
        return created;
    }

    public float getRadius()
    {
        return radius;
    }

    public void destroy(IGLApi api)
    {
        // Only clears the flag. The radius and the clouds' settings and camera data stay.
        created = false;
    }

    public float getWindSpeed()
    {
        return windSpeed;
    }

    public void setWindSpeed(float windSpeed)
    {
        this.windSpeed = windSpeed;
        // Both setters resend the speed, so the clouds always hold the current value.
        _updateWindSpeedConfig();
    }

    public boolean isAutoUpdate()
    {
        return autoUpdate;
    }

    public void setAutoUpdate(boolean autoUpdate)
    {
        this.autoUpdate = autoUpdate;
        _updateWindSpeedConfig();
    }

    /** Gives the clouds the wind speed, scaled by the sky's time multiplier when auto-updated (as SkyX does). */
    public void _updateWindSpeedConfig()
    {
        // A wind speed of 800 with a time multiplier of 0.1 gives the clouds 80. With auto update
        // off they get 800.
        volClouds.setWindSpeed(autoUpdate ? windSpeed * skyX.getTimeMultiplier() : windSpeed);
    }

    public void update(IGLApi api, float timeSinceLastFrame)
    {
    }

    /** The view about to be rendered; the clouds follow it. */
    public void notifyCameraRender(IGLApi api, View view)
    {
        // Views rendered before create, or after destroy, are ignored.
        if (created) volClouds.setCamera(view);
    }

    public void render(Renderer renderer)
    {
    }
}
