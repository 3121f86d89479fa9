package app;

/**
 * Marker interface for attributes.
 */
public interface Attribute extends Event {

}
