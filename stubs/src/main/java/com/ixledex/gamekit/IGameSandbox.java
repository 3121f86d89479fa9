// Stand-in for the engine's com.ixledex.gamekit.IGameSandbox: the host a game runs inside (an editor).
package com.ixledex.gamekit;

public interface IGameSandbox
{
    boolean isClearBuffers();

    boolean isUseCamera();

    void onException(Throwable e);

    void exit();
}
