/*
 * Marker event with no data, identified only by its type.
 */
package app;

public final class SelectionEvent implements Event {}
