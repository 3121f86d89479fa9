// Stand-in for the engine's com.ixledex.visibility.Cylinder: a cylinder volume along the Y axis (center, radius, height).
package com.ixledex.visibility;

import com.ixledex.math.Vec3;

/**
 * Holds a center, a radius and a full height, copying the center in and out; getVolume is pi times
 * radius squared times height, so empty() gives zero.
 */
public class Cylinder implements IVolume<Cylinder>
{
    private final Vec3 center = new Vec3();
    private float radius;
    private float height;

    public Cylinder()
    {
    }

    public Cylinder(Vec3 center, float radius, float height)
    {
        set(center, radius, height);
    }

    public static Cylinder empty()
    {
        return new Cylinder();
    }

    public Cylinder set(Vec3 center, float radius, float height)
    {
        this.center.set(center);
        this.radius = radius;
        this.height = height;
        return this;
    }

    public Vec3 getCenter(Vec3 dest)
    {
        return dest.set(center);
    }

    public float getRadius()
    {
        return radius;
    }

    public float getHeight()
    {
        return height;
    }

    @Override
    public VolumeType getType()
    {
        return VolumeType.CYLINDER;
    }

    @Override
    public float getVolume()
    {
        return (float) (Math.PI * radius * radius * height);
    }
}
