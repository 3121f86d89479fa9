// Stand-in for the engine's com.ixledex.app.GLFrame: an application "window" with no window. It creates the
// scene class of its settings through the scene's (ISceneTarget) constructor (at the first getScene() or at
// run()), and run() starts the frame thread and returns: that thread calls the scene's init and reshape once,
// then update and render every frame (about 60 a second), until exit() or destroy() is called from any
// thread. The closing hooks of the settings then run; after exit() the process ends. An exception thrown by
// the scene ends the loop the same way and is printed. Title, icon, size, location and full-screen calls
// only hold state.
package com.ixledex.app;

import com.ixledex.camera.Viewport;
import com.ixledex.math.Point;
import com.ixledex.math.Size;
import com.ixledex.opengl.DisplayCapabilities;
import com.ixledex.opengl.GLApiName;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.scene.ISceneTarget;
import com.ixledex.scene.Scene;
import com.ixledex.util.TimerSystem;

import java.awt.Image;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class GLFrame implements IApplication
{
    private static final long FRAME_MILLIS = 16;

    private final ApplicationSettings settings;
    private final Target target = new Target();
    private final CountDownLatch closed = new CountDownLatch(1);
    private boolean hooksRun;
    private boolean running;
    private volatile boolean exiting;
    private Scene scene;
    private String title = "";
    private Image iconImage;
    private FullscreenMode fullscreenMode;
    private Size appSize;
    private Point appLocation = new Point();

    public GLFrame(ApplicationSettings settings)
    {
        this.settings = settings;
        fullscreenMode = settings.getFullscreenMode();
        Size size = settings.getSceneSize();
        appSize = new Size(size.width, size.height);
    }

    /** The scene target and GL API of this frame: a GL context that draws nothing. */
    private final class Target implements ISceneTarget, IGLApi, IGL, ISceneTarget.Component, ISceneTarget.RenderLoop
    {
        private final GLc glc = new GLc();

        @Override
        public Scene getScene()
        {
            return scene();
        }

        @Override
        public IApplication getApplication()
        {
            return GLFrame.this;
        }

        @Override
        public IGLApi getGLApi()
        {
            return this;
        }

        @Override
        public GLApiName getGLApiName()
        {
            return settings.getApiName();
        }

        @Override
        public DisplayCapabilities getCapabilities()
        {
            return settings.getCapabilities();
        }

        @Override
        public Component getComponent()
        {
            return this;
        }

        @Override
        public RenderLoop getRenderLoop()
        {
            return this;
        }

        @Override
        public TimerSystem getTimer()
        {
            return scene().getTimer();
        }

        @Override
        public Object getAwtCanvas()
        {
            return null;
        }

        @Override
        public IGL getGL()
        {
            return this;
        }

        @Override
        public ISceneTarget getSceneTarget()
        {
            return this;
        }

        @Override
        public GLc getGLc()
        {
            return glc;
        }
    }

    private synchronized Scene scene()
    {
        if (scene == null && settings.getScene() != null) scene = createScene(settings.getScene());
        return scene;
    }

    private Scene createScene(Class<? extends Scene> type)
    {
        try
        {
            Constructor<? extends Scene> constructor = type.getDeclaredConstructor(ISceneTarget.class);
            constructor.setAccessible(true);
            return constructor.newInstance(target);
        } catch (InvocationTargetException ex)
        {
            throw ex.getCause() instanceof RuntimeException ? (RuntimeException) ex.getCause() : new RuntimeException(ex.getCause());
        } catch (ReflectiveOperationException ex)
        {
            throw new IllegalStateException("Cannot create the scene " + type.getName(), ex);
        }
    }

    @Override
    public void run()
    {
        synchronized (this)
        {
            running = true;
        }
        Scene s = scene();
        Thread frames = new Thread(() -> loop(s), "frame-loop");
        frames.start();
    }

    private void loop(Scene s)
    {
        Throwable failure = null;
        try
        {
            if (s != null && closed.getCount() > 0)
            {
                s.init(target);
                s.reshape(target, new Viewport(0, 0, appSize.width, appSize.height));
                while (closed.getCount() > 0)
                {
                    com.ixledex.model.asset.AsyncAsset.reloadDropped();
                    s.update(target);
                    s.render(target);
                    if (closed.getCount() > 0) closed.await(FRAME_MILLIS, TimeUnit.MILLISECONDS);
                }
                s.destroy(target);
            }
        } catch (InterruptedException ex)
        {
            Thread.currentThread().interrupt();
        } catch (Throwable ex)
        {
            failure = ex;
        }
        if (failure != null) failure.printStackTrace();
        runClosingHooks();
        if (exiting) System.exit(failure == null ? 0 : 1);
    }

    private void runClosingHooks()
    {
        synchronized (this)
        {
            if (hooksRun) return;
            hooksRun = true;
        }
        closed.countDown();
        for (Consumer<IApplication> hook : settings.getClosingFunctions()) hook.accept(this);
    }

    /** Ends the frame loop and then the process. */
    @Override
    public void exit()
    {
        exiting = true;
        close();
    }

    /** Ends the frame loop, whose thread then runs the closing hooks; without a loop they run here. */
    private void close()
    {
        boolean loopRunning;
        synchronized (this)
        {
            loopRunning = running;
        }
        closed.countDown();
        if (!loopRunning) runClosingHooks();
    }

    @Override
    public void destroy()
    {
        close();
    }

    @Override
    public ISceneTarget getSceneTarget()
    {
        return target;
    }

    @Override
    public void setTitle(String title)
    {
        this.title = title;
    }

    @Override
    public String getTitle()
    {
        return title;
    }

    public void setIconImage(Image image)
    {
        iconImage = image;
    }

    public Image getIconImage()
    {
        return iconImage;
    }

    @Override
    public FullscreenMode getFullscreenMode()
    {
        return fullscreenMode;
    }

    @Override
    public void setFullscreenMode(FullscreenMode mode)
    {
        fullscreenMode = mode;
    }

    @Override
    public Size getAppSize()
    {
        return appSize;
    }

    @Override
    public void setAppSize(Size size)
    {
        appSize = size;
    }

    @Override
    public Point getAppLocation()
    {
        return appLocation;
    }

    @Override
    public void setAppLocation(Point location)
    {
        appLocation = location;
    }
}
