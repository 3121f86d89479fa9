// Stand-in for the engine's com.ixledex.ui.widget.TreeTable: a tree widget with columns from a TreeTableModel.
package com.ixledex.ui.widget;

import com.ixledex.util.Tree;

public class TreeTable<T> extends TreeWidget<T>
{
    private TreeTableModel<T> model;
    private TreeDataProvider<T> rendererDataProvider;

    public void set(Tree<T> root, TreeTableModel<T> model)
    {
        this.model = model;
        set(root);
    }

    public TreeTableModel<T> getModel()
    {
        return model;
    }

    public void setRendererDataProvider(TreeDataProvider<T> rendererDataProvider)
    {
        this.rendererDataProvider = rendererDataProvider;
    }

    public TreeDataProvider<T> getRendererDataProvider()
    {
        return rendererDataProvider;
    }
}
