// Stand-in for the engine's com.ixledex.ui.widget.ScrollPane: a panel that scrolls its content widget (nothing to
// scroll in the stand-in).
package com.ixledex.ui.widget;

public class ScrollPane extends Panel
{
    private boolean horizontalScrollEnabled = true, verticalScrollEnabled = true;

    /** The scrolled widget (the first child). */
    public Widget getContents()
    {
        return getNumWidgets() == 0 ? null : getWidget(0);
    }

    public void setContents(Widget contents)
    {
        removeAll();
        if (contents != null) add(contents);
    }

    public void ensureVisible(Widget widget)
    {
    }

    public void setVerticalScrollEnabled(boolean verticalScrollEnabled)
    {
        this.verticalScrollEnabled = verticalScrollEnabled;
    }

    public void setHorizontalScrollEnabled(boolean horizontalScrollEnabled)
    {
        this.horizontalScrollEnabled = horizontalScrollEnabled;
    }

    public void hideHorizontalScroll()
    {
        horizontalScrollEnabled = false;
    }
}
