// Stand-in for the engine's com.ixledex.ui.widget.TreeDataProvider: how a tree widget shows its nodes.
package com.ixledex.ui.widget;

import com.ixledex.util.Tree;

public interface TreeDataProvider<T>
{
    default String getDisplayText(Object value)
    {
        return String.valueOf(value);
    }

    default String getThumbnailStyle(Tree<T> node, boolean selected, boolean expanded)
    {
        return null;
    }
}
