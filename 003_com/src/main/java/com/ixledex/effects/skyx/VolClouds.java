// VolClouds, part of SkyX: the volumetric clouds settings of a SkyX sky
// (wind, light response, ambient factors, weather; SkyX defaults) and the views it follows. Nothing is drawn.
package com.ixledex.effects.skyx;

import com.ixledex.camera.View;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec4;
import com.ixledex.util.Array;

/**
 * Vectors are held by value: getters copy into the caller's dest, and setters copy from the
 * argument.
 */
public class VolClouds
{
    /** The clouds' state for one view. */
    public static class CameraData
    {
        public final View view;
        /** The camera's accumulated horizontal move (x, z). */
        public final Vec2 offset = new Vec2();
        /** The camera position at the last frame. */
        public final Vec3 position = new Vec3();
        /** The slices' offset, wrapped into one cell. */
        public final Vec3 wrapOffset = new Vec3();

        public CameraData(View view)
        {
            this.view = view;
        }
    }

    private final VolCloudsManager manager;
    /**
     * Built with the clouds and bound to them, so it reads the manager's created state through
     * this object.
     */
    private final LightningManager lightningManager = new LightningManager(this);
    private final Array<CameraData> camerasData = new Array<>();
    /**
     * Null until the first setCamera, which VolCloudsManager calls only after create.
     */
    private View camera;
    private float windDirection;
    /**
     * VolCloudsManager overwrites this on create and whenever its wind settings change.
     */
    private float windSpeed = 80;
    private final Vec4 lightResponse = new Vec4(0.25f, 0.2f, 1, 0.1f);
    private final Vec4 ambientFactors = new Vec4(0.45f, 0.3f, 0.6f, 1);
    private final Vec2 weather = new Vec2(1, 1);
    private boolean visible = true;

    public VolClouds(VolCloudsManager manager)
    {
        this.manager = manager;
    }

    public VolCloudsManager getManager()
    {
        return manager;
    }

    public SkyX getSkyX()
    {
        return manager.getSkyX();
    }

    public LightningManager getLightningManager()
    {
        return lightningManager;
    }

    /** The view being rendered, or null. */
    public View getCamera()
    {
        return camera;
    }

    /** Makes the view the one rendered, adding its data the first time. */
    void setCamera(View view)
    {
        camera = view;
        // Views are matched by identity, so each view gets exactly one CameraData. The current
        // camera changes either way.
        for (CameraData data : camerasData)
            if (data.view == view) return;
        // The list only grows; no view is ever removed from it here.
        camerasData.add(new CameraData(view));
    }

    public Array<CameraData> _getCamerasData()
    {
        // Returns the live list, not a copy.
        return camerasData;
    }

    /** The sun direction of the sky's controller. */
    public Vec3 getSunDirection(Vec3 dest)
    {
        Controller controller = getSkyX().getController();
        // With no controller, the sun is straight up.
        if (controller == null) return dest.set(0, 1, 0);
        controller.getSunDirection(dest);
        return dest;
    }

    /** In radians. */
    public float getWindDirection()
    {
        return windDirection;
    }

    public void setWindDirection(float radians)
    {
        windDirection = radians;
    }

    /** The wind direction as a unit vector (x, z). */
    public Vec2 getWindDirectionV2(Vec2 dest)
    {
        // Angle 0 gives (1, 0), along x; pi / 2 gives (0, 1), along z.
        return dest.set((float) Math.cos(windDirection), (float) Math.sin(windDirection));
    }

    public float getWindSpeed()
    {
        return windSpeed;
    }

    public void setWindSpeed(float windSpeed)
    {
        this.windSpeed = windSpeed;
    }

    public Vec4 getLightResponse(Vec4 dest)
    {
        return dest.set(lightResponse);
    }

    public void setLightResponse(Vec4 response)
    {
        lightResponse.set(response);
    }

    public Vec4 getAmbientFactors(Vec4 dest)
    {
        return dest.set(ambientFactors);
    }

    public void setAmbientFactors(Vec4 factors)
    {
        ambientFactors.set(factors);
    }

    /** x = humidity, y = average cloud size, both 0 to 1. */
    public Vec2 getWeather(Vec2 dest)
    {
        return dest.set(weather);
    }

    /** delayedResponse: whether the clouds would change slowly toward the new weather. */
    public void setWeather(float humidity, float averageCloudsSize, boolean delayedResponse)
    {
        weather.set(humidity, averageCloudsSize);
    }

    public boolean isVisible()
    {
        return visible;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }
}
