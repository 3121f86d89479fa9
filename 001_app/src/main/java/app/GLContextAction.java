package app;

import com.ixledex.opengl.IGLApi;

/** run in GL thread */
public abstract class GLContextAction<T extends ContextAware> implements Action<T> {

	/**
	 * Final so GL work always goes through runInGL; the owner is not passed on to runWithGL.
	 */
	@Override
	public final void run(final T owner) {
		owner.getApplication().runInGl((api) -> {runWithGL(api);});
		
	}
	
	/** runs with the GL api */
	protected abstract void runWithGL(IGLApi api);
}
