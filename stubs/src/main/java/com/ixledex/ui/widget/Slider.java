// Stand-in for the engine's com.ixledex.ui.widget.Slider: a value between a minimum (0) and a maximum (1 by
// default); each change of value fires the change listeners (isValueAdjusting false when programmatic).
package com.ixledex.ui.widget;

public class Slider extends Widget
{
    private float value, minValue, maxValue = 1;
    private boolean lockOnAdjusting;

    public float getValue()
    {
        return value;
    }

    public void setValue(float value)
    {
        value = Math.max(minValue, Math.min(maxValue, value));
        if (this.value == value) return;
        this.value = value;
        fireChange();
    }

    public float getMinValue()
    {
        return minValue;
    }

    public void setMinValue(float minValue)
    {
        this.minValue = minValue;
        if (value < minValue) setValue(minValue);
    }

    public float getMaxValue()
    {
        return maxValue;
    }

    public void setMaxValue(float maxValue)
    {
        this.maxValue = maxValue;
        if (value > maxValue) setValue(maxValue);
    }

    /** Where the value stands between the minimum and the maximum, 0 to 1. */
    public float getPercent()
    {
        return maxValue == minValue ? 0 : (value - minValue) / (maxValue - minValue);
    }

    public void setPercent(float percent)
    {
        setValue(minValue + percent * (maxValue - minValue));
    }

    public void setLockOnAdjusting(boolean lockOnAdjusting)
    {
        this.lockOnAdjusting = lockOnAdjusting;
    }
}
