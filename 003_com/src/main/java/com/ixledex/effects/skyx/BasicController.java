// BasicController, part of SkyX: the basic sky controller: the time of day
// (x = current hour, y = sunrise hour, z = sunset hour), the east direction and the moon phase, from which it
// computes the sun and moon directions as SkyX does.
package com.ixledex.effects.skyx;

import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;

public class BasicController implements Controller
{
    /**
     * Defaults: 14:00, sunrise 7.5, sunset 20.5.
     */
    private final Vec3 time = new Vec3(14, 7.5f, 20.5f);
    private final Vec2 eastDirection = new Vec2(0, 1);
    private final Vec3 sunDirection = new Vec3();
    private final Vec3 moonDirection = new Vec3();
    private float moonPhase;
    private boolean autoUpdate = true;

    public BasicController()
    {
        // Directions are cached, so they are computed once before any getter runs.
        computeDirections();
    }

    public Vec3 getTime(Vec3 dest)
    {
        return dest.set(time);
    }

    public void setTime(Vec3 time)
    {
        this.time.set(time);
        computeDirections();
    }

    public Vec2 getEastDirection(Vec2 dest)
    {
        return dest.set(eastDirection);
    }

    public void setEastDirection(Vec2 east)
    {
        eastDirection.set(east);
        computeDirections();
    }

    @Override
    public float getMoonPhase()
    {
        return moonPhase;
    }

    /** -1 to 1: new moon at -1 and 1, full moon at 0. */
    public void setMoonPhase(float moonPhase)
    {
        // The directions are not recomputed, and the moon direction does not depend on the phase.
        this.moonPhase = moonPhase;
    }

    public boolean isAutoUpdate()
    {
        return autoUpdate;
    }

    public void setAutoUpdate(boolean autoUpdate)
    {
        this.autoUpdate = autoUpdate;
    }

    /** Advances the time by the elapsed hours. */
    @Override
    public void update(float hours)
    {
        // With auto update off, the time and both directions stay put.
        if (!autoUpdate) return;
        time.x += hours;
        // Wraps once per call: 23.5 + 1 gives 0.5. Exactly 24 is kept, and a step of more than 24
        // hours is not fully wrapped.
        if (time.x > 24) time.x -= 24;
        else if (time.x < 0) time.x += 24;
        computeDirections();
    }

    @Override
    public void getSunDirection(Vec3 output)
    {
        output.set(sunDirection);
    }

    @Override
    public void getMoonDirection(Vec3 output)
    {
        output.set(moonDirection);
    }

    // SkyX's BasicController: the sun rises at y, culminates half-way to z and sets at z; at night it goes down the same way.
    private void computeDirections()
    {
        float x = time.x, a = time.y, b = time.z;
        // Needs sunrise before sunset. Equal hours make dayLength 0, and a time at that hour
        // divides 0 by 0.
        float dayLength = b - a, nightLength = a + 24 - b;
        float y;
        boolean westward;
        if (x < a || x > b)
        {
            // Hours since sunset, counted across midnight. With sunset 20.5 and sunrise 7.5, 2:00
            // gives 2 + 24 - 20.5 = 5.5 of an 11-hour night.
            float sinceSunset = x < a ? x + 24 - b : x - b;
            y = -sinceSunset / nightLength;
            // y goes from 0 down to -1 at mid-night and back to 0 at sunrise. In the example, -5.5
            // / 11 = -0.5 becomes -(1 - 0.5) * 2 = -1, straight down.
            y = y > -0.5f ? y * 2 : -(1 + y) * 2;
            westward = sinceSunset < nightLength / 2;
        } else
        {
            // At 14:00 in a 13-hour day, (14 - 7.5) / 13 = 0.5, which becomes y = 1, the zenith.
            y = (x - a) / dayLength;
            westward = y > 0.5f;
            y = y < 0.5f ? y * 2 : (1 - y) * 2;
        }
        // The horizontal part points east before culmination and west after. At night it points
        // west for the first half.
        float ex = westward ? -eastDirection.x : eastDirection.x, ez = westward ? -eastDirection.y : eastDirection.y;
        // y in [-1, 1] maps to an elevation of -90 to 90 degrees, and the horizontal part shrinks
        // with its cosine.
        double angle = Math.PI / 2 * y;
        float sn = (float) Math.sin(angle), cs = (float) Math.cos(angle);
        sunDirection.set(ex * cs, sn, ez * cs);
        // The moon is always exactly opposite the sun.
        moonDirection.set(-sunDirection.x, -sunDirection.y, -sunDirection.z);
    }
}
