// Stand-in for the engine's com.ixledex.io.event.ActionListener: receives a widget's actions (click, enter, menu pick).
package com.ixledex.io.event;

@FunctionalInterface
public interface ActionListener
{
    void actionPerformed(ActionEvent event);
}
