package app;

/**
 * Marks a class whose instances are posted to the module containers' subscribers.
 */
public interface Event {
}
