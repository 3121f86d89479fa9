// Stand-in for the engine's com.ixledex.io.event.MouseMotionListener: mouse moves and drags over a widget.
package com.ixledex.io.event;

public interface MouseMotionListener
{
    default boolean mouseMoved(MouseEvent event)
    {
        return false;
    }

    default boolean mouseDragged(MouseEvent event)
    {
        return false;
    }
}
