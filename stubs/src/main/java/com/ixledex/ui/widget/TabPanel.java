// Stand-in for the engine's com.ixledex.ui.widget.TabPanel: its children are the tabs, each with a title and an
// enabled state; the first tab is selected once there is one, and each change of selected tab fires the change
// listeners.
package com.ixledex.ui.widget;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TabPanel extends Panel
{
    private final Map<Widget, Object> titles = new HashMap<>();
    private final Set<Widget> disabledTabs = new HashSet<>();
    private int selectedIndex = -1;

    public void addTab(Widget tab, Object title)
    {
        add(tab);
        titles.put(tab, title);
    }

    @Override
    public boolean insert(Widget widget, int index)
    {
        boolean added = super.insert(widget, index);
        if (selectedIndex < 0) selectedIndex = 0;
        else if (index <= selectedIndex && getNumWidgets() > 1) selectedIndex++;
        return added;
    }

    @Override
    public boolean remove(Widget widget)
    {
        int index = indexOf(widget);
        if (!super.remove(widget)) return false;
        titles.remove(widget);
        disabledTabs.remove(widget);
        if (index < selectedIndex || selectedIndex >= getNumWidgets()) selectedIndex--;
        if (selectedIndex < 0 && getNumWidgets() > 0) selectedIndex = 0;
        return true;
    }

    @Override
    public void removeAll()
    {
        super.removeAll();
        titles.clear();
        disabledTabs.clear();
        selectedIndex = -1;
    }

    /** Removes the tab at index and gives its widget. */
    public Widget removeTab(int index)
    {
        Widget tab = getWidget(index);
        remove(tab);
        return tab;
    }

    public int getNumTabs()
    {
        return getNumWidgets();
    }

    public Widget getTab(int index)
    {
        return getWidget(index);
    }

    public Object getTabTitle(int index)
    {
        return titles.get(getWidget(index));
    }

    public void setTabTitle(int index, Object title)
    {
        titles.put(getWidget(index), title);
    }

    public boolean isTabEnabled(int index)
    {
        return !disabledTabs.contains(getWidget(index));
    }

    public void setTabEnabled(int index, boolean enabled)
    {
        if (enabled) disabledTabs.remove(getWidget(index));
        else disabledTabs.add(getWidget(index));
    }

    public int getTabSelectedIndex()
    {
        return selectedIndex;
    }

    public Widget getTabSelected()
    {
        return selectedIndex < 0 ? null : getWidget(selectedIndex);
    }

    /** Selects the tab of that index; -1 selects none. */
    public void setTabSelected(int index)
    {
        if (index < -1 || index >= getNumWidgets()) throw new IndexOutOfBoundsException(index);
        if (index == selectedIndex) return;
        selectedIndex = index;
        fireChange();
    }

    public void setTabSelected(Widget tab)
    {
        setTabSelected(indexOf(tab));
    }
}
