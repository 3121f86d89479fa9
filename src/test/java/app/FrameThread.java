package app;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Runs a test's action on the frame thread of a started program, where the UI's own events come, and waits for it. */
public final class FrameThread
{
    private FrameThread()
    {
    }

    public static void run(AppContext app, Runnable action) throws InterruptedException
    {
        CountDownLatch done = new CountDownLatch(1);
        // An array lets the lambda store the failure. The latch's countDown before await makes
        // that write visible here.
        Throwable[] failure = new Throwable[1];
        app.runInGl(api -> {
            try
            {
                action.run();
            } catch (Throwable t)
            {
                failure[0] = t;
            } finally
            {
                // Runs in finally, so a throwing action does not leave await waiting 10 s.
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS), "the frames run");
        // The action's failure is rethrown on the calling thread, so an assertion failing inside
        // the action fails the test as itself.
        if (failure[0] instanceof Error) throw (Error) failure[0];
        if (failure[0] instanceof RuntimeException) throw (RuntimeException) failure[0];
        if (failure[0] != null) throw new RuntimeException(failure[0]);
    }

    /** Waits for the start of the frame after the one this call's action lands in: the program draws a frame between. */
    public static void nextFrame(AppContext app) throws InterruptedException
    {
        CountDownLatch next = new CountDownLatch(1);
        // Queued from within a frame, so the count lands in a later frame.
        run(app, () -> app.getFrameUpdater().queue(next::countDown));
        assertTrue(next.await(10, TimeUnit.SECONDS), "the frames run");
    }
}
