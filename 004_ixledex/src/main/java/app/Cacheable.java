package app;

/**
 * Marker for resources that can be cached.
 */
public interface Cacheable extends Resource {

}
