// Stand-in for the engine's com.ixledex.gamekit.ILoader: loads the content of a game screen.
package com.ixledex.gamekit;

import java.io.IOException;

public interface ILoader<T>
{
    void load(T target) throws IOException;
}
