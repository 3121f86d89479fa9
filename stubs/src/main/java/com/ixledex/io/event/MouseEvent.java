// Stand-in for the engine's com.ixledex.io.event.MouseEvent: a mouse event with its id (the Java AWT MOUSE_ numbers),
// position, button (1 = left), click count and modifier keys.
package com.ixledex.io.event;

import com.ixledex.math.Point;
import com.ixledex.ui.widget.Widget;

public class MouseEvent
{
    public static final int MOUSE_CLICKED = 500, MOUSE_PRESSED = 501, MOUSE_RELEASED = 502, MOUSE_MOVED = 503,
            MOUSE_ENTERED = 504, MOUSE_EXITED = 505, MOUSE_DRAGGED = 506, MOUSE_WHEEL = 507;
    public static final int BUTTON1 = 1, BUTTON2 = 2, BUTTON3 = 3;

    private final Widget source;
    private final int id, x, y, button, clickCount;
    private final boolean shiftDown, controlDown, altDown;

    public MouseEvent(Widget source, int id, int x, int y, int button, int clickCount, boolean shiftDown,
            boolean controlDown, boolean altDown)
    {
        this.source = source;
        this.id = id;
        this.x = x;
        this.y = y;
        this.button = button;
        this.clickCount = clickCount;
        this.shiftDown = shiftDown;
        this.controlDown = controlDown;
        this.altDown = altDown;
    }

    public Widget getSource()
    {
        return source;
    }

    public int getID()
    {
        return id;
    }

    public int getX()
    {
        return x;
    }

    public int getY()
    {
        return y;
    }

    public Point getPoint()
    {
        return new Point(x, y);
    }

    public int getButton()
    {
        return button;
    }

    public int getClickCount()
    {
        return clickCount;
    }

    public boolean isShiftDown()
    {
        return shiftDown;
    }

    public boolean isControlDown()
    {
        return controlDown;
    }

    public boolean isAltDown()
    {
        return altDown;
    }
}
