// Stand-in for the engine's com.ixledex.io.event.MouseWheelListener: mouse wheel turns over a widget.
package com.ixledex.io.event;

public interface MouseWheelListener
{
    /** Rotation in notches, negative away from the user; true when consumed. */
    default boolean mouseWheelMoved(MouseEvent event, int rotation)
    {
        return false;
    }
}
