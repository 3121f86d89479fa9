// Stand-in for the engine's com.ixledex.math.Int: a mutable int.
package com.ixledex.math;

import com.ixledex.util.IData;

public class Int implements IData<Int>
{
    private int value;

    public Int()
    {
    }

    public Int(int value)
    {
        this.value = value;
    }

    public int get()
    {
        return value;
    }

    public Int set(int value)
    {
        this.value = value;
        return this;
    }

    @Override
    public Int set(Int other)
    {
        value = other.value;
        return this;
    }

    @Override
    public Int copy()
    {
        return new Int(value);
    }

    @Override
    public Int clone()
    {
        return copy();
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof Int && ((Int) o).value == value;
    }

    @Override
    public int hashCode()
    {
        return value;
    }

    @Override
    public String toString()
    {
        return Integer.toString(value);
    }
}
