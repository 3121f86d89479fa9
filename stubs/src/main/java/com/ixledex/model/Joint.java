// Stand-in for the engine's com.ixledex.model.Joint: one joint of a skeleton pose: its name, its
// parent's index and its key frames.
package com.ixledex.model;

import com.ixledex.animation.KeyFrame;
import com.ixledex.math.Transform;

public class Joint
{
    public String name;
    public int parent;
    public KeyFrame<Transform> keys;

    public Joint(String name, int parent)
    {
        this.name = name;
        this.parent = parent;
    }

    public String getName()
    {
        return name;
    }

    public int getParent()
    {
        return parent;
    }

    /** The name, as the joint lists show it. */
    @Override
    public String toString()
    {
        return name;
    }
}
