// Stand-in for the engine's com.ixledex.gamekit.component.ScriptComponent: the base of the scripts attached to
// game objects; a running game calls update once a frame.
package com.ixledex.gamekit.component;

import com.ixledex.gamekit.GameObject;

public class ScriptComponent implements IComponent
{
    private GameObject gameObject;

    @Override
    public GameObject getGameObject()
    {
        return gameObject;
    }

    @Override
    public void init(GameObject gameObject)
    {
        this.gameObject = gameObject;
    }

    /** Called once a frame while the game runs, with the time since the last frame. */
    public void update(long deltaMs)
    {
    }

    @Override
    public void onDestroy()
    {
        gameObject = null;
    }
}
