// Stand-in for the engine's com.ixledex.gamekit.Game: runs a game's screens. Entering a screen runs its loader;
// errors go to the sandbox. No script or physics runs and nothing is drawn.
package com.ixledex.gamekit;

import com.ixledex.io.input.IInput;
import com.ixledex.opengl.IGLApi;
import com.ixledex.scene.ISceneTarget;
import com.ixledex.scene.Scene;
import com.ixledex.scene.SceneView;

public class Game
{
    private final GameScreen[] screens;
    private ISceneTarget sceneTarget;
    private IGameSandbox sandbox;
    private SceneView sceneView;
    private GameScreen screen;
    private GameScreen nextScreen;
    private boolean exitRequested;

    public Game(GameScreen[] screens)
    {
        this.screens = screens;
    }

    public GameScreen[] getScreens()
    {
        return screens;
    }

    public void init(ISceneTarget sceneTarget)
    {
        this.sceneTarget = sceneTarget;
    }

    public ISceneTarget getSceneTarget()
    {
        return sceneTarget;
    }

    public void setSandbox(IGameSandbox sandbox)
    {
        this.sandbox = sandbox;
    }

    public void setNextScreen(GameScreen screen)
    {
        nextScreen = screen;
    }

    public GameScreen getScreen()
    {
        return screen;
    }

    public void setSceneView(SceneView view)
    {
        sceneView = view;
    }

    public SceneView getSceneView()
    {
        return sceneView;
    }

    public void requestExit()
    {
        exitRequested = true;
    }

    public boolean isExitRequested()
    {
        return exitRequested;
    }

    /** Enters the next screen, if one is set, by running its loader. */
    public void update(IInput input)
    {
        if (exitRequested || nextScreen == null) return;
        screen = nextScreen;
        nextScreen = null;
        try
        {
            screen.load();
        } catch (Throwable e)
        {
            if (sandbox == null) throw new IllegalStateException(e);
            sandbox.onException(e);
        }
    }

    public void render(IGLApi api)
    {
    }

    public void render(Scene scene)
    {
    }
}
