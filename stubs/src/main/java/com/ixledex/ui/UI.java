// Stand-in for the engine's com.ixledex.ui.UI: the root of a widget toolkit instance. Holds the theme, assets,
// contents, the open popup, the dialogs and the focus, and performs actions on widgets; each frame it runs the
// widgets' update and render hooks, draws nothing and reads no device (mouse at 0,0).
package com.ixledex.ui;

import com.ixledex.camera.Viewport;
import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.IGLApi;
import com.ixledex.scene.ISceneTarget;
import com.ixledex.ui.layout.PopupLayout;
import com.ixledex.ui.widget.Widget;
import com.ixledex.ui.widget.WidgetTraversal;
import com.ixledex.util.Array;

public class UI
{
    /** The UI scale factor (set from the command line). */
    public static float SCALE = 1;

    private final Theme theme;
    private final AssetManager assets;
    private final SpriteRenderer spriteRenderer = new SpriteRenderer();
    private final PopupLayout popupLayout = new PopupLayout();
    private final Array<Widget> dialogs = new Array<>();
    private UiListener uiListener;
    private Widget contents, popup, focus, tooltip;
    private long frames;

    public UI(Theme theme, AssetManager assets)
    {
        this.theme = theme;
        this.assets = assets;
    }

    public static AssetManager createAssets()
    {
        return new AssetManager();
    }

    public static int scale(int value)
    {
        return Math.round(value * SCALE);
    }

    public static float scale(float value)
    {
        return value * SCALE;
    }

    public Theme getTheme()
    {
        return theme;
    }

    public AssetManager getAssets()
    {
        return assets;
    }

    public SpriteRenderer getSpriteRenderer()
    {
        return spriteRenderer;
    }

    public PopupLayout getPopupLayout()
    {
        return popupLayout;
    }

    public UiListener getUiListener()
    {
        return uiListener;
    }

    public void setUiListener(UiListener uiListener)
    {
        this.uiListener = uiListener;
    }

    public Widget getContents()
    {
        return contents;
    }

    public void setContents(Widget contents)
    {
        this.contents = contents;
    }

    public Widget getRoot()
    {
        return contents;
    }

    // --- popup, dialogs, focus, tooltip

    public Widget getPopup()
    {
        return popup;
    }

    /** Opens the popup (null closes the open one). */
    public void setPopup(Widget popup)
    {
        if (this.popup != null && this.popup != popup) this.popup.setVisible(false);
        this.popup = popup;
        if (popup != null) popup.setVisible(true);
    }

    public void addDialog(Widget dialog)
    {
        synchronized (dialogs)
        {
            if (!dialogs.contains(dialog)) dialogs.add(dialog);
        }
        // A dialog that shows itself may register from its own setVisible, so it is only shown here when hidden.
        if (!dialog.isVisible()) dialog.setVisible(true);
    }

    public void removeDialog(Widget dialog)
    {
        synchronized (dialogs)
        {
            dialogs.remove(dialog);
        }
    }

    public int getNumDialogs()
    {
        // A dialog hidden by its own code is closed. The frame thread and others use the list at once.
        synchronized (dialogs)
        {
            dialogs.removeIf(dialog -> !dialog.isVisible());
            return dialogs.size();
        }
    }

    public Array<Widget> getDialogs()
    {
        synchronized (dialogs)
        {
            getNumDialogs();
            return new Array<>(dialogs);
        }
    }

    public void closeAllDialogs()
    {
        for (Widget dialog : getDialogs()) dialog.setVisible(false);
        synchronized (dialogs)
        {
            dialogs.clear();
        }
    }

    /** True when a popup or a dialog is open and the widget is not part of it. */
    public boolean isUnderPopupOrDialog(Widget widget)
    {
        Array<Widget> open = getDialogs();
        Widget top = popup != null && popup.isVisible() ? popup
                : !open.isEmpty() ? open.get(open.size() - 1) : null;
        if (top == null) return false;
        for (Widget w = widget; w != null; w = w.getParent())
            if (w == top) return false;
        return true;
    }

    public Widget getFocus()
    {
        return focus;
    }

    public void setFocus(Widget widget)
    {
        if (focus == widget) return;
        Widget previous = focus;
        focus = widget;
        if (previous != null && isInTree(previous)) previous.fireFocus(false);
        if (widget != null) widget.fireFocus(true);
    }

    /** Whether the widget hangs in the contents, the popup or a dialog (a widget removed from them loses the focus). */
    private boolean isInTree(Widget widget)
    {
        Widget root = widget.getRoot();
        return root == contents || root == popup || getDialogs().contains(root);
    }

    public Widget getTooltip()
    {
        return tooltip;
    }

    public int getMouseX()
    {
        return 0;
    }

    public int getMouseY()
    {
        return 0;
    }

    // --- actions

    /** Does what a click on the widget does (a key shortcut for it), with the key event's modifiers. */
    public void performAction(Widget widget, KeyEvent event, Object data)
    {
        widget.performAction(event == null ? new ActionEvent(widget)
                : new ActionEvent(widget, event.isShiftDown(), event.isControlDown(), event.isAltDown()));
    }

    // --- frame (no window: the widgets' update and render hooks run, nothing is drawn)

    public void registerListeners(ISceneTarget.Component component)
    {
    }

    public void update(ISceneTarget target, Viewport viewport, long timeMillis)
    {
        WidgetTraversal updater = widget ->
        {
            if (!widget.isVisible()) return WidgetTraversal.Status.SKIP_CHILDREN;
            widget.update(this, timeMillis);
            widget.updateAnimators(timeMillis);
            return WidgetTraversal.Status.DEEP_TRAVERSAL;
        };
        if (focus != null && !isInTree(focus)) focus = null;
        if (contents != null) contents.traverse(updater);
        for (Widget dialog : getDialogs()) dialog.traverse(updater);
    }

    /** Calls the render hooks of the shown widgets, contents then dialogs, with the sprite batch open on the GL API. */
    public void render(IGLApi gl, Viewport viewport)
    {
        spriteRenderer.start(gl, viewport);
        try
        {
            frames++;
            if (contents != null) contents.render(this, frames);
            for (Widget dialog : getDialogs()) dialog.render(this, frames);
        } finally
        {
            spriteRenderer.end();
        }
    }

    public void destroy(IGLApi gl)
    {
    }
}
