/*
 * Tracks the current cursor shape and pushes changes to the tool host for the application's scene
 * target. setCursor skips the host call when the requested shape is already current, and
 * resetCursor goes through that same check. refreshPointer acts only when the scene target uses
 * LWJGL3, and only after the pointer has moved.
 */
package app;

import com.ixledex.math.Point;
import com.ixledex.opengl.GLApiName;
import com.ixledex.scene.ISceneTarget;

public final class CursorController {
    public enum CursorType {
        DEFAULT_CURSOR,
        CROSSHAIR_CURSOR,
        TEXT_CURSOR,
        WAIT_CURSOR,
        SW_RESIZE_CURSOR,
        SE_RESIZE_CURSOR,
        NW_RESIZE_CURSOR,
        NE_RESIZE_CURSOR,
        N_RESIZE_CURSOR,
        S_RESIZE_CURSOR,
        W_RESIZE_CURSOR,
        E_RESIZE_CURSOR,
        HAND_CURSOR,
        MOVE_CURSOR
    }

    private final AppContext context;
    /**
     * Starts at DEFAULT_CURSOR, so calling resetCursor before any other shape has been set makes
     * no host call.
     */
    private CursorType cursor = CursorType.DEFAULT_CURSOR;

    private CursorController(AppContext context) {
        this.context = context;
    }

    public final void setCursor(CursorType cursor) {
        if (this.cursor != cursor) {
            this.cursor = cursor;
            ISceneTarget target = context
                    .getApplication2()
                    .getSceneTarget();
            context
                    .getToolHost()
                    .setCursor(target, this.cursor);
        }
    }

    public final void resetCursor() {
        setCursor(CursorType.DEFAULT_CURSOR);
    }

    @Deprecated
    public final void refreshPointer() {
        ISceneTarget target = context
                .getApplication2()
                .getSceneTarget();
        if (target.getGLApiName() != GLApiName.LWJGL3) return;
        Point pointerMove = context
                .getInput()
                .getPointerMove();
        // Nonzero movement on either axis triggers the restore. A pointer that has not moved, with
        // a move of (0, 0), leaves the cursor alone.
        if (pointerMove.x != 0 || pointerMove.y != 0)
            context.getToolHost().restoreCursor(target);
    }
}
