// Stand-in for the engine's com.ixledex.io.event.FocusEvent: a widget gaining or losing the keyboard focus.
package com.ixledex.io.event;

import com.ixledex.ui.widget.Widget;

public class FocusEvent
{
    private final Widget source;
    private final boolean focusGained;

    public FocusEvent(Widget source, boolean focusGained)
    {
        this.source = source;
        this.focusGained = focusGained;
    }

    public Widget getSource()
    {
        return source;
    }

    public boolean isFocusGained()
    {
        return focusGained;
    }
}
