package app;

import com.ixledex.threading.Task;

/** submits the action as a task to the editor actions */
public abstract class WorkerAction<T extends ContextAware> implements Action<T> {

	/**
	 * Final so subclasses cannot bypass the async submission; the result of computeResult becomes
	 * the task's result.
	 */
	@Override
	public final void run(final T owner) {
		owner.getApplication().getActions().queueComputation(new Task<Boolean>(task -> {return WorkerAction.this.computeResult(owner);}));
	}
	
	/** runs inside the submitted task */
	protected abstract boolean computeResult(T owner);
}
