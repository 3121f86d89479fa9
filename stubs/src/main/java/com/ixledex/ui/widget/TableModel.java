// Stand-in for the engine's com.ixledex.ui.widget.TableModel: the rows and columns of a Table.
package com.ixledex.ui.widget;

public interface TableModel
{
    int getNumRows();

    int getNumColumns();

    Object getTitle(int column);

    Object getElement(int row, int column);

    default Object getTooltip(int row, int column)
    {
        return null;
    }

    default boolean isElementEditable(int row, int column)
    {
        return false;
    }

    default void setElement(int row, int column, String value)
    {
    }
}
