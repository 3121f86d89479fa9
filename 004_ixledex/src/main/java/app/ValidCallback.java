package app;

public interface ValidCallback<T> {
    void onValid(T value);

    /**
     * Failure hook. It does nothing by default, so callers that only handle success can ignore it.
     */
    default void onInvalid() {
    }
}
