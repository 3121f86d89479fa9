// Stand-in for the engine's com.ixledex.gamekit.GameObjectException: an error raised by a game object's code.
package com.ixledex.gamekit;

public class GameObjectException extends RuntimeException
{
    public final GameObject gameObject;

    public GameObjectException(GameObject gameObject, Throwable cause)
    {
        super(cause);
        this.gameObject = gameObject;
    }
}
