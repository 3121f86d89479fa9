// Stand-in for the engine's com.ixledex.io.event.FocusListener: focus gained and lost, both optional.
package com.ixledex.io.event;

public interface FocusListener
{
    default void focusGained(FocusEvent event)
    {
    }

    default void focusLost(FocusEvent event)
    {
    }
}
