// Stand-in for the engine's com.ixledex.ui.layout.PopupLayout: places a popup next to a point on screen.
package com.ixledex.ui.layout;

import com.ixledex.camera.Viewport;
import com.ixledex.font.Anchor;
import com.ixledex.ui.widget.Widget;

public class PopupLayout
{
    /** Places the popup's anchor at the point, pushed out by the insets. */
    public void popAtPoint(Widget popup, int x, int y, Anchor anchor, Insets insets)
    {
        place(popup, x, y, anchor, insets);
    }

    public static void popAtPoint(Widget popup, int x, int y, Anchor anchor, Insets insets, Viewport viewport)
    {
        place(popup, x, y, anchor, insets);
    }

    private static void place(Widget popup, int x, int y, Anchor anchor, Insets insets)
    {
        popup.setLocationAnchor(anchor);
        popup.setLocation(x + (insets == null ? 0 : insets.left), y + (insets == null ? 0 : insets.top));
    }
}
