/*
 * Marker event that UndoManager handles by undoing the latest action.
 */
package app;

public final class UndoEvent implements Event {}
