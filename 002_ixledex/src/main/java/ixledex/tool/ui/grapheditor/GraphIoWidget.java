/*
 * Base for the small port widgets on graph nodes, turning mouse gestures into connection calls on
 * the owning GraphPanel. A button-1 press starts a connection from this port, and drags report its
 * moves. Entering asks the panel whether the port fits and shows a crosshair if so. Exiting ends
 * the connection and restores the cursor when the panel reports it ended. The active flag shows as
 * a red or black background.
 */
package ixledex.tool.ui.grapheditor;

import app.ToolFrame;

import com.ixledex.io.event.MouseEvent;
import com.ixledex.math.Color4;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Widget;

public abstract class GraphIoWidget<T> extends Widget {
    private final GraphPanel<T> graph;
    private final int index;
    private boolean active;

    protected GraphIoWidget(GraphPanel<T> graph, int index) {
        this.graph = graph;
        this.index = index;
        setInsets(5, 0, 5, 2);
        setSize(7, 15);
        // Calling setActive here gives a new port its black inactive background.
        setActive(false);
        setMouseOverOnDrag(true);
        setBackgroundOverColor(Color4.GREEN);
    }
    
    @Override
    protected void onMouseEntered(UI ui, MouseEvent event) {
        super.onMouseEntered(ui, event);
        if (graph.updateConsistent(this)) {
            graph.getTool().getFrame().setCursor(ToolFrame.CursorType.CROSSHAIR_CURSOR);
        }
    }
    
    @Override
    protected boolean onMousePressed(UI ui, MouseEvent event) {
        boolean consumed = super.onMousePressed(ui, event);
        if (!consumed) {
            // Only button 1 starts a connection, and only when the base widget has not consumed
            // the press.
            if (event.getButton() == 1) {
                graph.beginConnection(this);
                graph.getTool().getFrame().setCursor(ToolFrame.CursorType.CROSSHAIR_CURSOR);
                consumed = true;
            }
        }
        return consumed;
    }
    
    @Override
    protected boolean onMouseDragged(UI ui, MouseEvent event) {
        boolean consumed = super.onMouseDragged(ui, event);
        if (!consumed) {
            if (event.getButton() == 1) {
                consumed = graph.onConnectionMoved(this, event.getX(), event.getY());
            }
        }
        return consumed;
    }
    
    @Override
    protected void onMouseExited(UI ui, MouseEvent event) {
        super.onMouseExited(ui, event);
        if (graph.endConnection(this)) {
            graph.getTool().getFrame().resetCursor();
        }
    }
    
    public final void setActive(boolean active) {
        this.active = active;
        setBackgroundColor((active) ? Color4.RED : Color4.BLACK);
    }
    
    public int getIndex() {
        return index;
    }
    
    public boolean isActive() {
        return active;
    }
}
