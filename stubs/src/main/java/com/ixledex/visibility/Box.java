// Stand-in for the engine's com.ixledex.visibility.Box: an axis-aligned box volume given by its min and max corners.
package com.ixledex.visibility;

import com.ixledex.math.Vec3;

public class Box implements IVolume<Box>
{
    private final Vec3 min = new Vec3();
    private final Vec3 max = new Vec3();
    private boolean empty;

    public Box()
    {
    }

    public Box(Vec3 min, Vec3 max)
    {
        set(min, max);
    }

    /** A box holding nothing; adding a point to it makes a box of that point. */
    public static Box empty()
    {
        Box box = new Box();
        box.empty = true;
        return box;
    }

    public Box set(Vec3 min, Vec3 max)
    {
        this.min.set(min);
        this.max.set(max);
        empty = false;
        return this;
    }

    public Box set(Box other)
    {
        min.set(other.min);
        max.set(other.max);
        empty = other.empty;
        return this;
    }

    public boolean isEmpty()
    {
        return empty;
    }

    public Box setEmpty()
    {
        min.set(0, 0, 0);
        max.set(0, 0, 0);
        empty = true;
        return this;
    }

    /** Grows the box to hold the point. */
    public Box add(float x, float y, float z)
    {
        if (empty)
        {
            min.set(x, y, z);
            max.set(x, y, z);
            empty = false;
        } else
        {
            min.set(Math.min(min.x, x), Math.min(min.y, y), Math.min(min.z, z));
            max.set(Math.max(max.x, x), Math.max(max.y, y), Math.max(max.z, z));
        }
        return this;
    }

    public Box add(Box other)
    {
        if (other.empty) return this;
        add(other.min.x, other.min.y, other.min.z);
        return add(other.max.x, other.max.y, other.max.z);
    }

    /** The live min corner. */
    public Vec3 getMin()
    {
        return min;
    }

    public Box setMin(Vec3 min)
    {
        this.min.set(min);
        empty = false;
        return this;
    }

    public Box setMax(Vec3 max)
    {
        this.max.set(max);
        empty = false;
        return this;
    }

    /** The live max corner. */
    public Vec3 getMax()
    {
        return max;
    }

    public Vec3 getSize(Vec3 dest)
    {
        return dest.set(max.x - min.x, max.y - min.y, max.z - min.z);
    }

    public Vec3 getCenter(Vec3 dest)
    {
        return dest.set((min.x + max.x) / 2, (min.y + max.y) / 2, (min.z + max.z) / 2);
    }

    /** Without computed frustum planes nothing is culled: every box counts as inside. */
    public boolean insideFrustum(Frustum frustum)
    {
        return true;
    }

    @Override
    public VolumeType getType()
    {
        return VolumeType.BOX;
    }

    @Override
    public float getVolume()
    {
        return empty ? 0 : (max.x - min.x) * (max.y - min.y) * (max.z - min.z);
    }
}
