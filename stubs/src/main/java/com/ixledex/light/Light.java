// Stand-in for the engine's com.ixledex.light.Light: an OpenGL-style light, plain data: colours,
// position (w = 0 for a direction), attenuation (constant, linear, quadratic), spot cone, and the
// camera it moves with.
package com.ixledex.light;

import com.ixledex.camera.ICamera;
import com.ixledex.math.Color3;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec4;

public class Light implements ILight
{
    private boolean enabled = true;
    private final Color3 ambient = new Color3(0, 0, 0);
    private final Color3 diffuse = new Color3(1, 1, 1);
    private final Color3 specular = new Color3(1, 1, 1);
    private final Vec4 positionOrDirection = new Vec4(0, 0, 1, 0);
    private final Vec3 attenuation = new Vec3(1, 0, 0);
    private final Vec3 spotDirection = new Vec3(0, 0, -1);
    private float spotCutoff = 180, spotExponent;
    private ICamera relTo;

    @Override
    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    /** Directional when w is 0, else spot when the cut-off is under 180 degrees, else positional. */
    @Override
    public LightType getLightType()
    {
        if (positionOrDirection.w == 0) return LightType.Directional;
        return spotCutoff < 180 ? LightType.Spot : LightType.Positional;
    }

    public Color3 getAmbient()
    {
        return ambient;
    }

    public void setAmbient(Color3 c)
    {
        ambient.set(c);
    }

    public Color3 getDiffuse()
    {
        return diffuse;
    }

    public void setDiffuse(Color3 c)
    {
        diffuse.set(c);
    }

    public Color3 getSpecular()
    {
        return specular;
    }

    public void setSpecular(Color3 c)
    {
        specular.set(c);
    }

    public Vec4 getPositionOrDirection()
    {
        return positionOrDirection;
    }

    public void setPositionOrDirection(Vec4 v)
    {
        positionOrDirection.set(v.x, v.y, v.z, v.w);
    }

    /** Constant, linear and quadratic attenuation as x, y and z. */
    public Vec3 getAttenuation()
    {
        return attenuation;
    }

    public float getConstantAttenuation()
    {
        return attenuation.x;
    }

    public void setConstantAttenuation(float v)
    {
        attenuation.x = v;
    }

    public float getLinearAttenuation()
    {
        return attenuation.y;
    }

    public void setLinearAttenuation(float v)
    {
        attenuation.y = v;
    }

    public float getQuadracticAttenuation()
    {
        return attenuation.z;
    }

    public void setQuadracticAttenuation(float v)
    {
        attenuation.z = v;
    }

    public float getSpotCutoff()
    {
        return spotCutoff;
    }

    public void setSpotCutoff(float cutoff)
    {
        spotCutoff = cutoff;
    }

    public float getSpotExponent()
    {
        return spotExponent;
    }

    public void setSpotExponent(float exponent)
    {
        spotExponent = exponent;
    }

    public Vec3 getSpotDirection()
    {
        return spotDirection;
    }

    public void setSpotDirection(Vec3 v)
    {
        spotDirection.set(v.x, v.y, v.z);
    }

    /** The camera the light moves with, or null for a light fixed in the world. */
    public ICamera getRelTo()
    {
        return relTo;
    }

    public void setRelTo(ICamera camera)
    {
        relTo = camera;
    }

    public Light set(Light l)
    {
        enabled = l.enabled;
        ambient.set(l.ambient);
        diffuse.set(l.diffuse);
        specular.set(l.specular);
        setPositionOrDirection(l.positionOrDirection);
        attenuation.set(l.attenuation.x, l.attenuation.y, l.attenuation.z);
        setSpotDirection(l.spotDirection);
        spotCutoff = l.spotCutoff;
        spotExponent = l.spotExponent;
        relTo = l.relTo;
        return this;
    }
}
