// Stand-in for the engine's com.ixledex.ui.widget.Table: a grid of cells read from a TableModel.
package com.ixledex.ui.widget;

public class Table extends Widget
{
    private TableModel tableModel;

    public TableModel getTableModel()
    {
        return tableModel;
    }

    public void setTableModel(TableModel tableModel)
    {
        this.tableModel = tableModel;
    }
}
