// LightningManager, part of SkyX: lightning settings of volumetric clouds
// (SkyX defaults); no lightning is generated.
package com.ixledex.effects.skyx;

import com.ixledex.math.Vec3;

/**
 * Holds settings only. isCreated asks the owning VolClouds' manager, so it becomes true after
 * VolCloudsManager.create and false again after its destroy.
 */
public class LightningManager
{
    private final VolClouds volClouds;
    private boolean enabled;
    private float averageLightningApparitionTime = 1.5f;
    /**
     * This vector is private to the manager. setLightningColor copies into it and
     * getLightningColor copies out into dest, so no caller shares it.
     */
    private final Vec3 lightningColor = new Vec3(1, 1, 1);
    private float lightningTimeMultiplier = 2;

    public LightningManager(VolClouds volClouds)
    {
        this.volClouds = volClouds;
    }

    /** Created with its volumetric clouds. */
    public boolean isCreated()
    {
        return volClouds.getManager().isCreated();
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public float getAverageLightningApparitionTime()
    {
        return averageLightningApparitionTime;
    }

    /**
     * There is no range check: any value, including zero or a negative one, is stored as given.
     */
    public void setAverageLightningApparitionTime(float seconds)
    {
        averageLightningApparitionTime = seconds;
    }

    public Vec3 getLightningColor(Vec3 dest)
    {
        return dest.set(lightningColor);
    }

    public void setLightningColor(Vec3 color)
    {
        lightningColor.set(color);
    }

    public float getLightningTimeMultiplier()
    {
        return lightningTimeMultiplier;
    }

    public void setLightningTimeMultiplier(float multiplier)
    {
        lightningTimeMultiplier = multiplier;
    }
}
