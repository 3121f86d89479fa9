/*
 * A small connector square on a graph node: red when active, black otherwise. It passes mouse
 * gestures to its GraphPanel so the panel can draw connections. A left-button press makes it the
 * panel's start widget; drags report their position to the panel. Entering or leaving the square
 * asks the panel whether to show the crosshair or to reset the cursor. index is fixed at
 * construction.
 */
package ixledex.tool.ui.grapheditor;

import app.CursorController;

import com.ixledex.io.event.MouseEvent;
import com.ixledex.math.Color4;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Widget;

public abstract class GraphIoWidget<T> extends Widget
{
    private final GraphPanel<T> graphPanel;
    private final int index;

    private boolean active;

    protected GraphIoWidget(GraphPanel<T> graphPanel, int index)
    {
        this.graphPanel = graphPanel;
        this.index = index;

        setInsets(5, 0, 5, 2);
        setSize(7, 15);

        setActive(false);
        setMouseOverOnDrag(true);
        setBackgroundOverColor(Color4.GREEN);
    }

    @Override
    protected void onMouseEntered(UI ui, MouseEvent e)
    {
        super.onMouseEntered(ui, e);
        // The crosshair is shown only when updateConsistent returns true for this connector.
        if(this.graphPanel.updateConsistent(this))
            this.graphPanel.getTool().getCursorController().setCursor(CursorController.CursorType.CROSSHAIR_CURSOR);
    }

    @Override
    protected boolean onMousePressed(UI ui, MouseEvent e)
    {
        boolean consumed = super.onMousePressed(ui, e);

        if(!consumed)
        {
            // A connection starts only on button 1, and only if the base widget did not already
            // consume the press.
            if(e.getButton() == 1)
            {
                this.graphPanel.setStartWidget(this);
                this.graphPanel.getTool().getCursorController().setCursor(CursorController.CursorType.CROSSHAIR_CURSOR);
                consumed = true;
            }
        }

        return consumed;
    }

    @Override
    protected boolean onMouseDragged(UI ui, MouseEvent e)
    {
        boolean consumed = super.onMouseDragged(ui, e);

        // Drag positions go to the panel only for button 1 drags that the base widget left
        // unconsumed.
        if(!consumed && e.getButton() == 1)
        {
            // notify to panel
            consumed = this.graphPanel.onConnectionMoved(this, e.getX(), e.getY());
        }

        return consumed;
    }

    @Override
    protected void onMouseExited(UI ui, MouseEvent e)
    {
        super.onMouseExited(ui, e);
        // The cursor is reset only when endConnection returns true for this connector.
        if(this.graphPanel.endConnection(this))
            this.graphPanel.getTool().getCursorController().resetCursor();
    }

    public final void setActive(boolean active)
    {
        this.active = active;
        this.setBackgroundColor(active ? Color4.RED : Color4.BLACK);
    }

    public int getIndex()
    {
        return this.index;
    }

    public boolean isActive()
    {
        return this.active;
    }
}
