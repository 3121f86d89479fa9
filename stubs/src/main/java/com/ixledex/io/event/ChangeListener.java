// Stand-in for the engine's com.ixledex.io.event.ChangeListener: receives a widget's value changes.
package com.ixledex.io.event;

@FunctionalInterface
public interface ChangeListener
{
    void valueChanged(ChangeEvent event);

    /** The same notification under its other name. */
    default void stateChanged(ChangeEvent event)
    {
        valueChanged(event);
    }
}
