// Stand-in for the engine's com.ixledex.io.event.ActionEvent: an action on a widget, with the modifier keys held.
package com.ixledex.io.event;

import com.ixledex.ui.widget.Widget;

public class ActionEvent
{
    private final Widget source;
    private final boolean shiftDown, controlDown, altDown;

    public ActionEvent(Widget source)
    {
        this(source, false, false, false);
    }

    public ActionEvent(Widget source, boolean shiftDown, boolean controlDown, boolean altDown)
    {
        this.source = source;
        this.shiftDown = shiftDown;
        this.controlDown = controlDown;
        this.altDown = altDown;
    }

    public Widget getSource()
    {
        return source;
    }

    public boolean isShiftDown()
    {
        return shiftDown;
    }

    public boolean isControlDown()
    {
        return controlDown;
    }

    public boolean isAltDown()
    {
        return altDown;
    }
}
