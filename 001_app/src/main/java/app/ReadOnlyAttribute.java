/*
 * Marker subtype of Attribute with no members of its own.
 */
package app;

public interface ReadOnlyAttribute extends Attribute {}
