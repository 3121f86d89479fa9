// Stand-in for the engine's com.ixledex.ui.widget.Orientation: the direction a linear layout or a split runs.
package com.ixledex.ui.widget;

public enum Orientation
{
    horizontal, horizontalLeft, verticalDown, verticalUp;

    public boolean isVertical()
    {
        return this == verticalDown || this == verticalUp;
    }
}
