// Stand-in for the engine's com.ixledex.math.Percent: a mutable fraction (1 is 100%).
package com.ixledex.math;

import com.ixledex.util.IData;

public class Percent implements IData<Percent>
{
    private float value;

    public Percent()
    {
    }

    public Percent(float value)
    {
        this.value = value;
    }

    public float get()
    {
        return value;
    }

    public Percent set(float value)
    {
        this.value = value;
        return this;
    }

    @Override
    public Percent set(Percent other)
    {
        value = other.value;
        return this;
    }

    @Override
    public Percent copy()
    {
        return new Percent(value);
    }

    @Override
    public Percent clone()
    {
        return copy();
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof Percent && ((Percent) o).value == value;
    }

    @Override
    public int hashCode()
    {
        return Float.floatToIntBits(value);
    }

    @Override
    public String toString()
    {
        return Float.toString(value);
    }
}
