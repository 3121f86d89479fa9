// Stand-in for the engine's com.ixledex.ui.layout.LinearLayout: children placed one after the other.
package com.ixledex.ui.layout;

import com.ixledex.ui.widget.Orientation;

public class LinearLayout implements ILayout
{
    private Orientation orientation;

    public LinearLayout()
    {
        this(Orientation.verticalDown);
    }

    public LinearLayout(Orientation orientation)
    {
        this.orientation = orientation;
    }

    public Orientation getOrientation()
    {
        return orientation;
    }

    public void setOrientation(Orientation orientation)
    {
        this.orientation = orientation;
    }
}
