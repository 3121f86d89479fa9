package app;

import com.ixledex.opengl.IGLApi;

/**
 * A action executed onto gl thread.
 */
public abstract class GlAction<T extends ContextAware> implements Action<T> {

    @Override
    public final void run(T arg) {
        // Runs perform on the GL thread with the GL API; the caller does not wait for it to
        // finish.
        arg.getApplication().runInGl(gl -> perform(gl, arg));
    }

    /**
     * Perform action.
     * @param arg args
     */
    protected abstract void perform(IGLApi gl, T arg);
}
