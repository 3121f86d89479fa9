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

    private Widget dropDown;

    /**
     * The entry's drop-down: the popup set on it, else a hidden MenuPopup of its own (the engine opens its
     * entries in it; the stand-in keeps them as children). UI.getPopup() is it only while it is shown.
     */
    @Override
    public Widget getPopup()
    {
        Widget popup = super.getPopup();
        if (popup != null) return popup;
        if (dropDown == null) dropDown = new MenuPopup();
        return dropDown;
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
