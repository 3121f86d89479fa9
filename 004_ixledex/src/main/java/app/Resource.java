package app;

/**
 * Marker interface for resources.
 */
public interface Resource extends Event {

}
