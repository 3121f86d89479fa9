// Stand-in for the engine's com.ixledex.visibility.Capsule: a capsule volume along the Y axis: the bottom of its
// straight part, its radius and the height of the straight part (the caps add a radius at each end).
package com.ixledex.visibility;

import com.ixledex.math.Vec3;

public class Capsule implements IVolume<Capsule>
{
    private final Vec3 bottom = new Vec3();
    private float radius;
    private float height;

    public Capsule()
    {
    }

    public Capsule(Vec3 center, float radius, float height)
    {
        set(center, radius, height);
    }

    public static Capsule empty()
    {
        return new Capsule();
    }

    public Capsule set(Vec3 center, float radius, float height)
    {
        this.radius = radius;
        this.height = height;
        bottom.set(center.x, center.y - height / 2, center.z);
        return this;
    }

    public Vec3 getCenter(Vec3 dest)
    {
        return dest.set(bottom.x, bottom.y + height / 2, bottom.z);
    }

    public void setBottom(Vec3 bottom)
    {
        this.bottom.set(bottom);
    }

    public Vec3 getBottom(Vec3 dest)
    {
        return dest.set(bottom);
    }

    public void setRadius(float radius)
    {
        this.radius = radius;
    }

    public void setHeight(float height)
    {
        this.height = height;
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
        return VolumeType.CAPSULE;
    }

    @Override
    public float getVolume()
    {
        return (float) (Math.PI * radius * radius * height + 4.0 / 3.0 * Math.PI * radius * radius * radius);
    }
}
