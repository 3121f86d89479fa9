// Stand-in for the engine's com.ixledex.ui.widget.TreeListener: hears a tree widget's selection changes and node
// actions; a node handler returns true when it consumed the event.
package com.ixledex.ui.widget;

import com.ixledex.io.event.MouseEvent;
import com.ixledex.util.Tree;

public interface TreeListener<T>
{
    default void onSelectionChanged()
    {
    }

    default boolean onNodeAction(Tree<T> node, Widget widget)
    {
        return false;
    }

    default boolean onNodeMouseEvent(MouseEvent event, Tree<T> node, Widget widget)
    {
        return false;
    }
}
