/*
 * Marker event with no fields, identified only by its type.
 */
package app;

public final class ToolChangedEvent implements Event {}
