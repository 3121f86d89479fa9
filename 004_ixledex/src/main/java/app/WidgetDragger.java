/*
 * Moves a widget while the user drags with mouse button 1 over a target widget, which may differ
 * from the moved one. The constructor registers this object as mouse and motion listener; a press
 * starts a drag and asks the CursorController for a move cursor, a release ends it and resets the
 * cursor, so setListener must be called before the first press.
 */
package app;

import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.event.MouseListener;
import com.ixledex.io.event.MouseMotionListener;
import com.ixledex.math.Point;
import com.ixledex.ui.widget.Widget;

public final class WidgetDragger implements MouseListener, MouseMotionListener {

    private final Widget widget;
    private final Point lastMouse = new Point();
    private CursorController listener;
    private boolean dragging = false;

    public WidgetDragger(Widget widget, Widget mouseTarget) {
        this.widget = widget;
        mouseTarget.addMouseListener(this);
        mouseTarget.addMouseMotionListener(this);
    }

    public final void setListener(CursorController cursorListener) {
        this.listener = cursorListener;
    }

    @Override
    public boolean mouseClicked(MouseEvent mouseEvent) {
        return false;
    }

    @Override
    public boolean mousePressed(MouseEvent mouseEvent) {
        if (mouseEvent.getButton() == 1) {
            lastMouse.set(mouseEvent.getX(), mouseEvent.getY());
            dragging = true;
            listener.setCursor(CursorController.CursorType.MOVE_CURSOR);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(MouseEvent mouseEvent) {
        // Ends an active drag on any button's release; returns true only if a drag was active.
        if (dragging) {
            dragging = false;
            listener.resetCursor();
            return true;
        }
        return false;
    }

    @Override
    public void mouseEntered(MouseEvent mouseEvent) {

    }

    @Override
    public void mouseExited(MouseEvent mouseEvent) {

    }

    @Override
    public boolean mouseMoved(MouseEvent mouseEvent) {
        return false;
    }

    @Override
    public boolean mouseDragged(MouseEvent mouseEvent) {
        if (dragging) {
            // The new location is the current location plus the mouse delta since the last event.
            // Example: last mouse (100, 50), event (110, 45) and widget at (20, 30) give (30, 25).
            int x = mouseEvent.getX() - lastMouse.x + widget.getLocationX();
            int y = mouseEvent.getY() - lastMouse.y + widget.getLocationY();
            widget.setLocation(x, y);
            // Updating lastMouse keeps each delta incremental; without it the movement would add
            // up on every event.
            lastMouse.set(mouseEvent.getX(), mouseEvent.getY());
            return true;
        }
        return false;
    }
}
