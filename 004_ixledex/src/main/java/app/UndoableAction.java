/*
 * A reversible edit, published as an event and labelled by its tool.
 */
package app;

public interface UndoableAction extends Event {
    void undo();
    void redo();
    Translatable getTool();
}
