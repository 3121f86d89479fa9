// Stand-in for the engine's com.ixledex.ui.widget.MenuPopup: a context menu (its children are the entries),
// hidden until shown; no window, so showing it only makes it visible.
package com.ixledex.ui.widget;

import com.ixledex.math.Point;
import com.ixledex.ui.UI;

public class MenuPopup extends Panel
{
    private boolean adjustLocationAndAnchor = true;

    public MenuPopup()
    {
        setVisible(false);
    }

    /** Shows the popup at the point; false when it shows nothing (subclasses refuse when they have no entry). */
    public boolean showPopup(UI ui, Point point)
    {
        if (point != null) setLocation(Math.round(point.x), Math.round(point.y));
        setVisible(true);
        return true;
    }

    /** Called when the popup closes without a pick. */
    public void onCancel()
    {
    }

    public void addSeparator()
    {
        add(new Widget(Menu.SEPARATOR_STYLE));
    }

    public void setAdjustLocationAndAnchor(boolean adjustLocationAndAnchor)
    {
        this.adjustLocationAndAnchor = adjustLocationAndAnchor;
    }

    /** A menu holding this popup's entries (moved into it). */
    public Menu toMenu()
    {
        Menu menu = new Menu();
        for (Widget widget : getWidgets()) menu.add(widget);
        return menu;
    }
}
