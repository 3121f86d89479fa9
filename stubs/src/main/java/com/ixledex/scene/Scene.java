// Stand-in for the engine's com.ixledex.scene.Scene: the base of an application's scene. The application
// creates it through its (ISceneTarget) constructor, calls init once, then update and render every frame;
// render draws the scene view's renderable.
package com.ixledex.scene;

import com.ixledex.camera.Viewport;
import com.ixledex.io.input.IInput;
import com.ixledex.math.Point;
import com.ixledex.opengl.IGLApi;
import com.ixledex.util.TimerSystem;

public class Scene
{
    private static volatile Scene current;

    private final ISceneTarget sceneTarget;
    private final SceneView sceneView = new SceneView();
    private final TimerSystem timer = new TimerSystem();

    /** Input of a window nobody types in: no key or button is ever down, the pointer stays at 0,0. */
    private final IInput idle = new IInput()
    {
        @Override
        public float isKeyPressed(int keyCode)
        {
            return 0;
        }

        @Override
        public float isKeyClicked(int keyCode)
        {
            return 0;
        }

        @Override
        public boolean isKeyReleased(int keyCode)
        {
            return false;
        }

        @Override
        public float isButtonPressed(int button)
        {
            return 0;
        }

        @Override
        public float isButtonClicked(int button)
        {
            return 0;
        }

        @Override
        public boolean isButtonReleased(int button)
        {
            return false;
        }

        @Override
        public Point getPointer()
        {
            return new Point();
        }
    };

    public Scene(ISceneTarget sceneTarget)
    {
        this.sceneTarget = sceneTarget;
        current = this;
    }

    /** The scene created last. */
    public static Scene current()
    {
        return current;
    }

    public ISceneTarget getSceneTarget()
    {
        return sceneTarget;
    }

    public SceneView getSceneView()
    {
        return sceneView;
    }

    /** The device state polled this frame: the idle input unless a driver handed one. */
    private volatile IInput input = idle;

    public IInput getInput()
    {
        return input;
    }

    /** Hands the device state to poll; null gives back the idle input. */
    public void setInput(IInput input)
    {
        this.input = input != null ? input : idle;
    }

    public TimerSystem getTimer()
    {
        return timer;
    }

    public void init(IGLApi api)
    {
    }

    /** The window's drawing area changed size; the scene view takes the new viewport. */
    public void reshape(IGLApi api, Viewport viewport)
    {
        sceneView.getViewport().set(viewport);
    }

    public void onContextLost(IGLApi api)
    {
    }

    /** Advances the scene's timer by one frame. */
    public void update(IGLApi api)
    {
        timer.update();
    }

    public void render(IGLApi api)
    {
        sceneView.render(api);
    }

    public void destroy(IGLApi api)
    {
    }
}
