// Stand-in for the engine's com.ixledex.io.event.ChangeEvent: a value change on a widget.
package com.ixledex.io.event;

import com.ixledex.ui.widget.Widget;

public class ChangeEvent
{
    private final Widget source;

    public ChangeEvent(Widget source)
    {
        this.source = source;
    }

    public Widget getSource()
    {
        return source;
    }
}
