/*
 * Marker event fired by UndoManager whenever either history stack changes.
 */
package app;

public final class HistoryChangedEvent implements Event {}
