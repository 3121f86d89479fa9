package app;

public interface ValidCallback<T> {
    void onValid(T value);

    /**
     * Failure hook. It does nothing by default, so callers that only handle success can ignore it.
     */
    default void onInvalid() {
    }

    /**
     * The name most callbacks override and most callers call for a cancelled or failed choice; it
     * reaches onInvalid where that is the one overridden.
     */
    default void onCancel() {
        onInvalid();
    }

    /** Same as onCancel (the name the file browser calls). */
    default void cancel() {
        onCancel();
    }

    /**
     * The choice was cleared (no value chosen); the callbacks of the prototype and file pickers
     * override it. Does nothing by default.
     */
    default void onClear() {
    }
}
