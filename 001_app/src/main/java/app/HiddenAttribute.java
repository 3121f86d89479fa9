/*
 * Marker subtype of Attribute that adds no members.
 */
package app;

public interface HiddenAttribute extends Attribute {}
