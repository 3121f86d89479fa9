// Stand-in for the engine's com.ixledex.io.event.KeyListener: key presses and releases; a handler returns true when
// it consumed the key.
package com.ixledex.io.event;

public interface KeyListener
{
    default boolean keyPressed(KeyEvent event)
    {
        return false;
    }

    default boolean keyReleased(KeyEvent event)
    {
        return false;
    }
}
