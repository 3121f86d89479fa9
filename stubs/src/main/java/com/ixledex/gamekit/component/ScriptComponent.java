// Stand-in for the engine's com.ixledex.gamekit.component.ScriptComponent: the base of the scripts attached to
// game objects (no script runs in the stand-in).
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

    @Override
    public void onDestroy()
    {
        gameObject = null;
    }
}
