// Stand-in for the engine's com.ixledex.io.event.KeyEvent: a key press with its code (the usual Java AWT VK_ numbers),
// its character and the modifier keys held.
package com.ixledex.io.event;

import com.ixledex.ui.widget.Widget;

public class KeyEvent
{
    public static final int VK_ENTER = 10, VK_BACK_SPACE = 8, VK_TAB = 9, VK_SHIFT = 16, VK_CONTROL = 17,
            VK_ALT = 18, VK_ESCAPE = 27, VK_SPACE = 32, VK_PAGE_UP = 33, VK_PAGE_DOWN = 34, VK_END = 35,
            VK_HOME = 36, VK_LEFT = 37, VK_UP = 38, VK_RIGHT = 39, VK_DOWN = 40, VK_DELETE = 127,
            VK_0 = 48, VK_1 = 49, VK_9 = 57, VK_A = 65, VK_C = 67, VK_S = 83, VK_V = 86, VK_X = 88, VK_Z = 90,
            VK_NUMPAD0 = 96, VK_NUMPAD1 = 97, VK_F1 = 112, VK_F2 = 113, VK_F8 = 119, VK_F11 = 122, VK_F12 = 123;
    public static final int KEY_PRESSED = 401, KEY_RELEASED = 402;

    private final Widget source;
    private final int id, keyCode;
    private final char keyChar;
    private final boolean shiftDown, controlDown, altDown;

    public KeyEvent(Widget source, int id, int keyCode, char keyChar, boolean shiftDown, boolean controlDown,
            boolean altDown)
    {
        this.source = source;
        this.id = id;
        this.keyCode = keyCode;
        this.keyChar = keyChar;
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

    public int getKeyCode()
    {
        return keyCode;
    }

    public char getKeyChar()
    {
        return keyChar;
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
