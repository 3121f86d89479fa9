package app;

/**
 * Marker interface for attributes.
 */
public interface Attribute {

}
