// Stand-in for the engine's com.ixledex.gamekit.Game: runs a game's screens. Entering a screen runs its loader;
// each update then updates the scripts of the screen's active game objects; errors go to the sandbox. Esc ends the
// game: the render after an exit request hands back to the sandbox. No physics runs and nothing is drawn.
package com.ixledex.gamekit;

import com.ixledex.gamekit.component.ScriptComponent;
import com.ixledex.io.input.IInput;
import com.ixledex.opengl.IGLApi;
import com.ixledex.scene.ISceneTarget;
import com.ixledex.scene.Scene;
import com.ixledex.scene.SceneView;
import com.ixledex.util.Array;

public class Game
{
    private final GameScreen[] screens;
    private ISceneTarget sceneTarget;
    private IGameSandbox sandbox;
    private SceneView sceneView;
    private GameScreen screen;
    private GameScreen nextScreen;
    private boolean exitRequested;
    private boolean exited;
    private long lastUpdate;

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

    /** Enters the next screen, if one is set, by running its loader; then updates the screen's scripts. */
    public void update(IInput input)
    {
        if (input != null && input.isKeyClicked(27) > 0) requestExit();
        if (exitRequested) return;
        long now = System.currentTimeMillis();
        long delta = lastUpdate == 0 ? 0 : now - lastUpdate;
        lastUpdate = now;
        if (nextScreen != null)
        {
            screen = nextScreen;
            nextScreen = null;
            try
            {
                screen.load();
            } catch (Throwable e)
            {
                fail(e);
            }
        }
        if (screen != null) updateScripts(screen.getSceneGraph(), delta);
    }

    /** Updates the scripts of the active object and its children; a script's error goes to the sandbox with its object. */
    private void updateScripts(GameObject object, long delta)
    {
        if (!object.isNodeActive()) return;
        for (ScriptComponent script : new Array<>(object.scripts))
            try
            {
                script.update(delta);
            } catch (Throwable e)
            {
                fail(new GameObjectException(object, e));
            }
        for (int i = 0; i < object.getNumChilds(); i++) updateScripts(object.getChild(i), delta);
    }

    private void fail(Throwable e)
    {
        if (sandbox == null) throw new IllegalStateException(e);
        sandbox.onException(e);
    }

    /** The frame after an exit request tells the sandbox, once, that the game has ended. */
    public void render(IGLApi api)
    {
        if (!exitRequested || exited || sandbox == null) return;
        exited = true;
        sandbox.exit();
    }

    /** The last frame of a game its sandbox shuts down. */
    public void render(Scene scene)
    {
    }
}
