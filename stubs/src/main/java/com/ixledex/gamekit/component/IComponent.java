// Stand-in for the engine's com.ixledex.gamekit.component.IComponent: a part of a game object (model, collision, script...).
package com.ixledex.gamekit.component;

import com.ixledex.gamekit.GameObject;

public interface IComponent
{
    /** The game object the component is attached to, or null. */
    GameObject getGameObject();

    /** Called when the component is attached to a game object. */
    void init(GameObject gameObject);

    /** Called when the component is removed or its game object destroyed. */
    void onDestroy();
}
