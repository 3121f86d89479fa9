/*
 * Attribute with no data, for places where an attribute carries no value.
 */
package app;

public final class EmptyAttribute implements Attribute {}
