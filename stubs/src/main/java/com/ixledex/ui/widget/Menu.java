// Stand-in for the engine's com.ixledex.ui.widget.Menu: a menu entry (a clickable label) whose children are its
// sub-entries; a click (performAction) fires its action listeners.
package com.ixledex.ui.widget;

public class Menu extends Label
{
    public static final String SEPARATOR_STYLE = "menu-separator";

    public Menu()
    {
    }

    public Menu(Object textObject)
    {
        super(textObject);
    }

    /** Adds a separator entry (a plain widget of the separator style). */
    public void addSeparator()
    {
        add(new Widget(SEPARATOR_STYLE));
    }

    public int getNumItems()
    {
        return getNumWidgets();
    }

    public Widget getItem(int index)
    {
        return getWidget(index);
    }
}
