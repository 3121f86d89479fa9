// Stand-in for the engine's com.ixledex.io.event.MouseListener: mouse buttons over a widget, every method optional;
// a handler returns true when it consumed the event.
package com.ixledex.io.event;

public interface MouseListener
{
    default boolean mouseClicked(MouseEvent event)
    {
        return false;
    }

    default boolean mousePressed(MouseEvent event)
    {
        return false;
    }

    default boolean mouseReleased(MouseEvent event)
    {
        return false;
    }

    default void mouseEntered(MouseEvent event)
    {
    }

    default void mouseExited(MouseEvent event)
    {
    }
}
