// Stand-in for the engine's com.ixledex.ui.anim.WidgetAnimator: updates a widget each frame (Widget.addAnimator).
package com.ixledex.ui.anim;

public interface WidgetAnimator<W>
{
    void update(W widget, long timeMillis);
}
