// Stand-in for the engine's com.ixledex.ui.widget.WidgetTraversal: a visitor over a widget tree (Widget.traverse).
package com.ixledex.ui.widget;

@FunctionalInterface
public interface WidgetTraversal
{
    enum Status
    {
        /** Go on into the visited widget's children. */
        DEEP_TRAVERSAL,
        /** Skip the visited widget's children. */
        SKIP_CHILDREN,
        /** End the whole traversal. */
        STOP
    }

    Status visit(Widget widget);
}
