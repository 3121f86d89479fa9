// Stand-in for the engine's com.ixledex.gamekit.component.ISensorListener: told when objects enter or leave a sensor.
package com.ixledex.gamekit.component;

import com.ixledex.gamekit.GameObject;

public interface ISensorListener
{
    void onEnter(GameObject other);

    void onExit(GameObject other);
}
