/*
 * Keeps undo and redo stacks of UndoableAction and is driven by events. A published action is
 * pushed for undo and empties the redo stack. UndoEvent and RedoEvent call the top action's undo
 * or redo and move it to the other stack. Each change fires HistoryChangedEvent, while undo or
 * redo on an empty stack does nothing and fires nothing.
 */
package app;

import com.ixledex.util.Array;

public final class UndoManager {
    private final AppContext context;
    private final Array<UndoableAction> undoStack = new Array<>();
    private final Array<UndoableAction> redoStack = new Array<>();

    private UndoManager(AppContext context) {
        this.context = context;
    }

    @Subscribes(eventType = UndoableAction.class)
    public final void pushAction(UndoableAction undoableAction) {
        undoStack.push(undoableAction);
        // A new action discards the redo history. For example, after undoing A and then pushing B,
        // A can no longer be redone.
        redoStack.clear();
        context.fireEvent(new HistoryChangedEvent());
    }

    @Subscribes(eventType = UndoEvent.class)
    public final void undo() {
        if (undoStack.isEmpty()) return;
        UndoableAction action = undoStack.pop();
        action.undo();
        redoStack.push(action);
        context.fireEvent(new HistoryChangedEvent());
    }

    @Subscribes(eventType = RedoEvent.class)
    public final void redo() {
        if (redoStack.isEmpty()) return;
        UndoableAction action = redoStack.pop();
        action.redo();
        undoStack.push(action);
        context.fireEvent(new HistoryChangedEvent());
    }

    @SuppressWarnings("unused")
    private void clearHistory() {
        undoStack.clear();
        redoStack.clear();
        context.fireEvent(new HistoryChangedEvent());
    }

    private Translatable peekUndoTool() {
        return undoStack.isEmpty() ? null : undoStack.peek().getTool();
    }

    private Translatable peekRedoTool() {
        return redoStack.isEmpty() ? null : redoStack.peek().getTool();
    }
}
