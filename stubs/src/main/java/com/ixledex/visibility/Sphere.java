// Stand-in for the engine's com.ixledex.visibility.Sphere: a sphere volume (center, radius).
package com.ixledex.visibility;

import com.ixledex.math.Vec3;

/**
 * Holds a center and radius, copying the center in and out; getVolume is four thirds pi radius
 * cubed, so empty() gives zero.
 */
public class Sphere implements IVolume<Sphere>
{
    private final Vec3 center = new Vec3();
    private float radius;

    public Sphere()
    {
    }

    public Sphere(Vec3 center, float radius)
    {
        set(center, radius);
    }

    public static Sphere empty()
    {
        return new Sphere();
    }

    public Sphere set(Vec3 center, float radius)
    {
        this.center.set(center);
        this.radius = radius;
        return this;
    }

    public Vec3 getCenter(Vec3 dest)
    {
        return dest.set(center);
    }

    public void setCenter(Vec3 center)
    {
        this.center.set(center);
    }

    public float getRadius()
    {
        return radius;
    }

    public void setRadius(float radius)
    {
        this.radius = radius;
    }

    @Override
    public VolumeType getType()
    {
        return VolumeType.SPHERE;
    }

    @Override
    public float getVolume()
    {
        return (float) (4.0 / 3.0 * Math.PI * radius * radius * radius);
    }
}
