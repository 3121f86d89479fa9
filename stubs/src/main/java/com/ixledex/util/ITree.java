// Stand-in for the engine's com.ixledex.util.ITree: a node of a tree that Trees can walk.
package com.ixledex.util;

public interface ITree<T>
{
    int getNumChilds();

    Object getChild(int index);

    void addChild(Object child);
}
