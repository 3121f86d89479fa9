// Stand-in for the engine's com.ixledex.io.input.IInput: the polled state of keyboard (AWT VK_ codes) and mouse
// (buttons 0 = left, 1 = right, 2 = middle); a value above 0 means pressed.
package com.ixledex.io.input;

import com.ixledex.math.Point;

public interface IInput
{
    float isKeyPressed(int keyCode);

    float isKeyClicked(int keyCode);

    boolean isKeyReleased(int keyCode);

    float isButtonPressed(int button);

    float isButtonClicked(int button);

    boolean isButtonReleased(int button);

    Point getPointer();

    /** How far the pointer moved since the last poll; there is no pointer device here, so (0, 0). */
    default Point getPointerMove()
    {
        return new Point(0, 0);
    }
}
