/*
 * Marker event that UndoManager handles by redoing the latest undone action.
 */
package app;

public final class RedoEvent implements Event {}
