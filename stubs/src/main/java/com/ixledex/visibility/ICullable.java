// Stand-in for the engine's com.ixledex.visibility.ICullable: a bounded object that frustum culling can mark.
package com.ixledex.visibility;

public interface ICullable extends IBoundable
{
    void setCulled(boolean culled);
}
