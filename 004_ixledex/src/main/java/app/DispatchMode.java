package app;

/**
 * How an event subscriber is notified.
 */
public enum DispatchMode {
    /**
     * Runs the subscriber on the posting thread.
     */
    DEFAULT,
    ASYNC
}
