// Stand-in for the engine's com.ixledex.ui.widget.TreeTableModel: the columns of a tree table, per node row.
package com.ixledex.ui.widget;

public interface TreeTableModel<T>
{
    int getNumColumns();

    Object getTitle(int column);

    Object getElement(int node, int column, Object userObject);

    default Object getTooltip(int node, int column, Object userObject)
    {
        return null;
    }

    default boolean isElementEditable(int node, int column)
    {
        return false;
    }

    default void setElement(int node, int column, String value)
    {
    }
}
