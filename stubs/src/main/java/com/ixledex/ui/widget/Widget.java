// Stand-in for the engine's com.ixledex.ui.widget.Widget: the base of the widget toolkit. Holds state (name, style,
// size, location, visibility, enabled, user object...), children, parent and listeners, and fires actions and
// changes to them. Nothing is drawn: UI.render calls the render hooks of the shown widgets each frame (render), the
// input hooks are there for subclasses.
package com.ixledex.ui.widget;

import com.ixledex.camera.Viewport;
import com.ixledex.font.Anchor;
import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.ActionListener;
import com.ixledex.io.event.ChangeEvent;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.io.event.FocusEvent;
import com.ixledex.io.event.FocusListener;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.KeyListener;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.event.MouseListener;
import com.ixledex.io.event.MouseMotionListener;
import com.ixledex.io.event.MouseWheelListener;
import com.ixledex.math.Color4;
import com.ixledex.opengl.IGLApi;
import com.ixledex.ui.Sprite;
import com.ixledex.ui.UI;
import com.ixledex.ui.anim.WidgetAnimator;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.ILayout;
import com.ixledex.ui.layout.Insets;
import com.ixledex.serialize.UiIO;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;

public class Widget
{
    private Runnable pendingInit;

    public enum NotifyEvent
    {
        resized, moved, shown, hidden, added, removed, resizeSync, visibleHeritedFlush
    }

    private String name, style;
    private Widget parent;
    private final Array<Widget> widgets = new Array<>();
    private boolean visible = true, enabled = true, focusable = true, valueAdjusting, accurateMouseOver = true;
    private int x, y, width, height, minWidth = -1, minHeight = -1;
    private Anchor locationAnchor = Anchor.TopLeft, locationRefAnchor = Anchor.TopLeft;
    private Widget locationRef, focusOwner;
    private Constraint constraint = new Constraint();
    private final Insets insets = new Insets();
    private ILayout layout;
    private final Viewport internal = new Viewport();
    private long renderedFrame = -2;
    private Object userObject;
    private Sprite background, backgroundOver;
    private Color4 backgroundColor, backgroundOverColor;
    private boolean mouseOverOnDrag;
    private float opacity = 1;
    private Widget tooltip, popup;
    private MenuPopup menuPopup;
    private boolean autoPack, autoPackWidth;
    private boolean overlappingRendering;

    private final Array<ActionListener> actionListeners = new Array<>();
    private final Array<ChangeListener> changeListeners = new Array<>();
    private final Array<KeyListener> keyListeners = new Array<>();
    private final Array<MouseListener> mouseListeners = new Array<>();
    private final Array<MouseMotionListener> mouseMotionListeners = new Array<>();
    private final Array<FocusListener> focusListeners = new Array<>();
    private final Array<MouseWheelListener> mouseWheelListeners = new Array<>();
    private final Array<WidgetAnimator<?>> animators = new Array<>();

    /**
     * A widget class carrying @WidgetXml that project code creates with new is built here from its layout file
     * (and its @BindAutoInit methods run) before the subclass's own field initializers and constructor body;
     * widgets that UiIO creates are built by UiIO once constructed.
     */
    public Widget()
    {
        if (getClass().isAnnotationPresent(WidgetXml.class))
        {
            try
            {
                UiIO.buildOwnLayout(this);
            }
            catch (IOException e)
            {
                throw new UncheckedIOException(e);
            }
        }
    }

    public Widget(String style)
    {
        this();
        this.style = style;
    }

    // --- identity and state

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getStyle()
    {
        return style;
    }

    public void setStyle(String style)
    {
        this.style = style;
    }

    public Object getUserObject()
    {
        return userObject;
    }

    public void setUserObject(Object userObject)
    {
        this.userObject = userObject;
    }

    public boolean isVisible()
    {
        return visible;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    /** Visible and every ancestor visible too. */
    public boolean isVisibleHerited()
    {
        return visible && (parent == null || parent.isVisibleHerited());
    }

    /** Shown (visible up to its root) and enabled. */
    public boolean isRenderingAndEnabled()
    {
        return enabled && isVisibleHerited();
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public boolean isFocusable()
    {
        return focusable;
    }

    public void setFocusable(boolean focusable)
    {
        this.focusable = focusable;
    }

    /** True while a change comes from the user rather than from a programmatic set. */
    public boolean isValueAdjusting()
    {
        return valueAdjusting;
    }

    public void setValueAdjusting(boolean valueAdjusting)
    {
        this.valueAdjusting = valueAdjusting;
    }

    /** Whether children may be drawn over each other (a drawing hint; kept, nothing is drawn here). */
    public void setOverlappingRendering(boolean overlappingRendering)
    {
        this.overlappingRendering = overlappingRendering;
    }

    public boolean isOverlappingRendering()
    {
        return overlappingRendering;
    }

    public void setAccurateMouseOver(boolean accurateMouseOver)
    {
        this.accurateMouseOver = accurateMouseOver;
    }

    /** Whether the pointer is over the widget: set by the pointer events it was given (entered, moved, dragged; exited clears it). */
    private boolean mouseOver;

    public boolean isMouseOver()
    {
        return mouseOver;
    }

    public boolean isMouseDown()
    {
        return false;
    }

    public boolean isMouseOverOrDown()
    {
        return isMouseOver() || isMouseDown();
    }

    public void setFocusOwner(Widget focusOwner)
    {
        this.focusOwner = focusOwner;
    }

    public Widget getFocusOwner()
    {
        return focusOwner;
    }

    // --- size and location (no layout pass runs: sizes are what was set)

    public int getLocationX()
    {
        return x;
    }

    public int getLocationY()
    {
        return y;
    }

    public void setLocation(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    public int getLocationXOnScreen()
    {
        return parent == null ? x : parent.getLocationXOnScreen() + x;
    }

    public int getLocationYOnScreen()
    {
        return parent == null ? y : parent.getLocationYOnScreen() + y;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    public int getWidthOnScreen()
    {
        return width;
    }

    public int getHeightOnScreen()
    {
        return height;
    }

    /** A negative value keeps that dimension. */
    public void setSize(int width, int height)
    {
        if (width >= 0) this.width = width;
        if (height >= 0) this.height = height;
    }

    public void forceSize(int width, int height)
    {
        setSize(width, height);
    }

    public void setMinSize(int minWidth, int minHeight)
    {
        this.minWidth = minWidth;
        this.minHeight = minHeight;
    }

    public int getMinWidth()
    {
        return minWidth;
    }

    public int getMinHeight()
    {
        return minHeight;
    }

    /** The minimum width the layout gives the widget: its minimum size when set, else 0 (nothing is measured here). */
    public int getMinWidthLayout()
    {
        return Math.max(minWidth, 0);
    }

    /** The minimum height the layout gives the widget: its minimum size when set, else 0 (nothing is measured here). */
    public int getMinHeightLayout()
    {
        return Math.max(minHeight, 0);
    }

    public void setAutoPack(boolean autoPack)
    {
        this.autoPack = autoPack;
    }

    public void setAutoPackWidth(boolean autoPackWidth)
    {
        this.autoPackWidth = autoPackWidth;
    }

    public Anchor getLocationAnchor()
    {
        return locationAnchor;
    }

    public void setLocationAnchor(Anchor locationAnchor)
    {
        this.locationAnchor = locationAnchor;
    }

    public Anchor getLocationRefAnchor()
    {
        return locationRefAnchor;
    }

    public void setLocationRefAnchor(Anchor locationRefAnchor)
    {
        this.locationRefAnchor = locationRefAnchor;
    }

    /** The widget this one is placed against (popups next to their field). */
    public void setLocationRef2(Widget locationRef)
    {
        this.locationRef = locationRef;
    }

    public Widget getLocationRef2()
    {
        return locationRef;
    }

    public Constraint getConstraint()
    {
        return constraint;
    }

    public void setConstraint(Constraint constraint)
    {
        this.constraint = constraint;
    }

    public Insets getInsets()
    {
        return insets;
    }

    /** Copies the insets into the given object and returns it. */
    public Insets getInsets(Insets store)
    {
        store.set(insets.top, insets.left, insets.bottom, insets.right);
        return store;
    }

    public void setInsets(int top, int left, int bottom, int right)
    {
        insets.set(top, left, bottom, right);
    }

    public void setInsets(Insets insets)
    {
        setInsets(insets.top, insets.left, insets.bottom, insets.right);
    }

    public ILayout getLayout()
    {
        return layout;
    }

    public void setLayout(ILayout layout)
    {
        this.layout = layout;
    }

    /** The area the widget covers on screen (its location on screen and size). */
    public Viewport getViewport()
    {
        return new Viewport(getLocationXOnScreen(), getLocationYOnScreen(), getWidthOnScreen(), getHeightOnScreen());
    }

    /**
     * The area inside the insets: one object the widget keeps (a scene view draws into it), set again at each call
     * and each frame (render). A widget never given a size covers its parent's area (no layout pass runs).
     */
    public Viewport getViewportInternal()
    {
        Viewport viewport = width == 0 && height == 0 && parent != null ? parent.getViewportInternal() : getViewport();
        return internal.set(viewport.x + insets.left, viewport.y + insets.top,
                Math.max(0, viewport.width - insets.getWidth()), Math.max(0, viewport.height - insets.getHeight()));
    }

    // --- look

    public Sprite getBackground()
    {
        return background;
    }

    public void setBackground(Sprite background)
    {
        this.background = background;
    }

    public Color4 getBackgroundColor()
    {
        return backgroundColor;
    }

    public void setBackgroundColor(Color4 backgroundColor)
    {
        this.backgroundColor = backgroundColor;
    }

    public void setBackgroundOver(Sprite backgroundOver)
    {
        this.backgroundOver = backgroundOver;
    }

    public void setBackgroundOverColor(Color4 backgroundOverColor)
    {
        this.backgroundOverColor = backgroundOverColor;
    }

    public void setMouseOverOnDrag(boolean mouseOverOnDrag)
    {
        this.mouseOverOnDrag = mouseOverOnDrag;
    }

    public float getOpacity()
    {
        return opacity;
    }

    public void setOpacity(float opacity)
    {
        this.opacity = opacity;
    }

    public Widget getTooltip()
    {
        return tooltip;
    }

    public void setTooltip(Widget tooltip)
    {
        this.tooltip = tooltip;
    }

    /** The widget's own popup (shown by its owner, e.g. on a click); not one of its children. */
    public Widget getPopup()
    {
        return popup;
    }

    public void setPopup(Widget popup)
    {
        this.popup = popup;
    }

    public MenuPopup getMenuPopup()
    {
        return menuPopup;
    }

    public void setMenuPopup(MenuPopup menuPopup)
    {
        this.menuPopup = menuPopup;
    }

    // --- children

    public Widget getParent()
    {
        return parent;
    }

    /** The topmost ancestor (this widget when it has no parent). */
    public Widget getRoot()
    {
        return parent == null ? this : parent.getRoot();
    }

    public boolean add(Widget widget)
    {
        return insert(widget, widgets.size());
    }

    public boolean insert(Widget widget, int index)
    {
        if (widget.parent != null) widget.parent.remove(widget);
        widget.parent = this;
        widgets.add(Math.min(index, widgets.size()), widget);
        return true;
    }

    public boolean remove(Widget widget)
    {
        if (!widgets.remove(widget)) return false;
        widget.parent = null;
        return true;
    }

    public void removeAll()
    {
        for (Widget widget : widgets) widget.parent = null;
        widgets.clear();
    }

    public int getNumWidgets()
    {
        return widgets.size();
    }

    public Widget getWidget(int index)
    {
        return widgets.get(index);
    }

    /** The direct child of the given name, or null. */
    public Widget getWidget(String name)
    {
        for (Widget widget : widgets)
            if (name.equals(widget.name)) return widget;
        return null;
    }

    public Array<Widget> getWidgets()
    {
        return new Array<>(widgets);
    }

    public int indexOf(Widget widget)
    {
        return widgets.indexOf(widget);
    }

    /** The children, then the popup and the menu popup when not among them: what find and traverse walk. */
    private Array<Widget> descendantsToWalk()
    {
        Array<Widget> walk = new Array<>(widgets);
        if (popup != null && !walk.contains(popup)) walk.add(popup);
        if (menuPopup != null && !walk.contains(menuPopup)) walk.add(menuPopup);
        return walk;
    }

    /** This widget or the first descendant (depth first, popups included) of the given name, or null. */
    public Widget findWidget(String name)
    {
        if (name.equals(this.name)) return this;
        for (Widget widget : descendantsToWalk())
        {
            Widget found = widget.findWidget(name);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Visits this widget, then its descendants (popups included) depth first, as the traversal's status asks;
     * then runs the pending initializations (see {@link #setPendingInit}) of the tree, children first.
     */
    public WidgetTraversal.Status traverse(WidgetTraversal traversal)
    {
        WidgetTraversal.Status status = walk(traversal);
        runPendingInits();
        return status;
    }

    private WidgetTraversal.Status walk(WidgetTraversal traversal)
    {
        WidgetTraversal.Status status = traversal.visit(this);
        if (status == WidgetTraversal.Status.DEEP_TRAVERSAL)
        {
            for (Widget widget : descendantsToWalk())
                if (widget.walk(traversal) == WidgetTraversal.Status.STOP) return WidgetTraversal.Status.STOP;
        }
        return status == WidgetTraversal.Status.STOP ? status : WidgetTraversal.Status.DEEP_TRAVERSAL;
    }

    /**
     * Stand-in plumbing for UiIO: an initialization that waits for the next traversal of the widget's tree,
     * where the application injects the widgets it loaded.
     */
    public void setPendingInit(Runnable init)
    {
        pendingInit = init;
    }

    private void runPendingInits()
    {
        for (Widget widget : descendantsToWalk()) widget.runPendingInits();
        Runnable init = pendingInit;
        pendingInit = null;
        if (init != null) init.run();
    }

    /**
     * Fills the target's {@link BindToName} fields (of its class and superclasses) with the descendants of this
     * widget (or this widget itself) of the annotation's name, or the field's name when the annotation has none.
     * A name that no widget carries throws an IllegalStateException naming it.
     */
    public void bindTo(Object target)
    {
        for (Class<?> type = target.getClass(); type != null && type != Object.class; type = type.getSuperclass())
        {
            for (Field field : type.getDeclaredFields())
            {
                BindToName bind = field.getAnnotation(BindToName.class);
                if (bind == null) continue;
                String name = bind.value().isEmpty() ? field.getName() : bind.value();
                Widget widget = findWidget(name);
                if (widget == null)
                    throw new IllegalStateException("No widget named '" + name + "' for field " + type.getName() + "."
                            + field.getName());
                if (!field.getType().isInstance(widget))
                    throw new IllegalStateException("Widget '" + name + "' is a " + widget.getClass().getName()
                            + ", field " + type.getName() + "." + field.getName() + " wants a "
                            + field.getType().getName());
                try
                {
                    field.setAccessible(true);
                    field.set(target, widget);
                }
                catch (IllegalAccessException e)
                {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    // --- listeners

    public boolean addActionListener(ActionListener listener)
    {
        return actionListeners.add(listener);
    }

    public boolean removeActionListener(ActionListener listener)
    {
        return actionListeners.remove(listener);
    }

    public boolean addChangeListener(ChangeListener listener)
    {
        return changeListeners.add(listener);
    }

    public boolean removeChangeListener(ChangeListener listener)
    {
        return changeListeners.remove(listener);
    }

    public boolean addKeyListener(KeyListener listener)
    {
        return keyListeners.add(listener);
    }

    public boolean removeKeyListener(KeyListener listener)
    {
        return keyListeners.remove(listener);
    }

    public boolean addMouseListener(MouseListener listener)
    {
        return mouseListeners.add(listener);
    }

    public boolean removeMouseListener(MouseListener listener)
    {
        return mouseListeners.remove(listener);
    }

    public boolean addMouseMotionListener(MouseMotionListener listener)
    {
        return mouseMotionListeners.add(listener);
    }

    public boolean removeMouseMotionListener(MouseMotionListener listener)
    {
        return mouseMotionListeners.remove(listener);
    }

    public boolean addMouseWheelListener(MouseWheelListener listener)
    {
        return mouseWheelListeners.add(listener);
    }

    public boolean removeMouseWheelListener(MouseWheelListener listener)
    {
        return mouseWheelListeners.remove(listener);
    }

    public void addFocusListener(FocusListener listener)
    {
        focusListeners.add(listener);
    }

    public boolean removeFocusListener(FocusListener listener)
    {
        return focusListeners.remove(listener);
    }

    // --- firing

    /** Sends a change event from this widget to its change listeners. */
    public void fireChange()
    {
        ChangeEvent event = new ChangeEvent(this);
        for (ChangeListener listener : new Array<>(changeListeners)) listener.valueChanged(event);
    }

    /** Sends the action to the action listeners (unless the widget is disabled). */
    public void fireAction(ActionEvent event)
    {
        if (!enabled) return;
        for (ActionListener listener : new Array<>(actionListeners)) listener.actionPerformed(event);
    }

    /**
     * Does what a click on the widget does: the subclass's own reaction ({@link #onActionPerformed}), then the
     * action listeners. Used by {@link UI#performAction} and for programmatic clicks.
     */
    public void performAction(ActionEvent event)
    {
        if (!enabled) return;
        if (!onActionPerformed(null, event)) fireAction(event);
    }

    /** A click on the widget; true when it was consumed and the listeners must not run. */
    protected boolean onActionPerformed(UI ui, ActionEvent event)
    {
        return false;
    }

    /** Sends a key event to the key listeners until one consumes it. */
    public boolean fireKeyPressed(KeyEvent event)
    {
        for (KeyListener listener : new Array<>(keyListeners))
            if (listener.keyPressed(event)) return true;
        return onKeyPressed(null, event);
    }

    /** Sends a mouse event to the mouse and motion listeners, by its id. */
    public boolean fireMouseEvent(MouseEvent event)
    {
        boolean consumed = false;
        if (event.getID() == MouseEvent.MOUSE_ENTERED || event.getID() == MouseEvent.MOUSE_MOVED || event.getID() == MouseEvent.MOUSE_DRAGGED) mouseOver = true;
        if (event.getID() == MouseEvent.MOUSE_EXITED) mouseOver = false;
        for (MouseListener listener : new Array<>(mouseListeners))
        {
            switch (event.getID())
            {
                case MouseEvent.MOUSE_CLICKED: consumed |= listener.mouseClicked(event); break;
                case MouseEvent.MOUSE_PRESSED: consumed |= listener.mousePressed(event); break;
                case MouseEvent.MOUSE_RELEASED: consumed |= listener.mouseReleased(event); break;
                case MouseEvent.MOUSE_ENTERED: listener.mouseEntered(event); break;
                case MouseEvent.MOUSE_EXITED: listener.mouseExited(event); break;
                default: break;
            }
        }
        for (MouseMotionListener listener : new Array<>(mouseMotionListeners))
        {
            if (event.getID() == MouseEvent.MOUSE_MOVED) consumed |= listener.mouseMoved(event);
            if (event.getID() == MouseEvent.MOUSE_DRAGGED) consumed |= listener.mouseDragged(event);
        }
        return consumed;
    }

    /** Sends focus gained or lost to the focus listeners. */
    /** Whether this widget holds the UI focus (UI.setFocus fires fireFocus on the old and new owner). */
    private boolean focused;

    public boolean hasFocus()
    {
        return focused;
    }

    public void fireFocus(boolean gained)
    {
        focused = gained;
        FocusEvent event = new FocusEvent(this, gained);
        for (FocusListener listener : new Array<>(focusListeners))
        {
            if (gained) listener.focusGained(event);
            else listener.focusLost(event);
        }
        onFocusChanged(null, event);
    }

    // --- animators (run by UI.update each frame)

    public void addAnimator(WidgetAnimator<?> animator)
    {
        animators.add(animator);
    }

    public void removeAnimator(WidgetAnimator<?> animator)
    {
        animators.remove(animator);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void updateAnimators(long timeMillis)
    {
        for (WidgetAnimator animator : new Array<>(animators)) animator.update(this, timeMillis);
    }

    // --- hooks for subclasses (the stand-in has no input or drawing loop of its own)

    public void update(UI ui, long time)
    {
    }

    public void destroy(IGLApi gl)
    {
    }

    protected void notifyEvent(UI ui, NotifyEvent event)
    {
    }

    /** Delivers the event to this widget's notifyEvent at once (no UI to pass in the stand-in). */
    public void dispatchNotifyEvent(NotifyEvent event)
    {
        notifyEvent(null, event);
    }

    /**
     * One frame (the UI's frame number) of this widget, if shown: its area taken again (a change of size notified as resized), a widget not
     * shown at the frame before told that it is shown again (visibleHeritedFlush), its hooks after the background and
     * for its content (an exception they throw is printed), then its descendants'.
     */
    public void render(UI ui, long frame)
    {
        if (!isVisible()) return;
        try
        {
            int width = internal.width, height = internal.height;
            getViewportInternal();
            if (internal.width != width || internal.height != height) notifyEvent(ui, NotifyEvent.resized);
            if (renderedFrame != frame - 1) notifyEvent(ui, NotifyEvent.visibleHeritedFlush);
            renderedFrame = frame;
            renderGLAfterBackground(ui);
            renderGL(ui);
        } catch (RuntimeException ex)
        {
            ex.printStackTrace();
        }
        for (Widget widget : descendantsToWalk()) widget.render(ui, frame);
    }

    protected void renderGL(UI ui)
    {
    }

    protected void renderGLAfterBackground(UI ui)
    {
    }

    protected boolean onKeyPressed(UI ui, KeyEvent event)
    {
        return false;
    }

    protected boolean onKeyReleased(UI ui, KeyEvent event)
    {
        return false;
    }

    protected boolean onMouseClicked(UI ui, MouseEvent event)
    {
        return false;
    }

    protected boolean onMousePressed(UI ui, MouseEvent event)
    {
        return false;
    }

    protected boolean onMouseReleased(UI ui, MouseEvent event)
    {
        return false;
    }

    protected boolean onMouseDragged(UI ui, MouseEvent event)
    {
        return false;
    }

    protected boolean onMouseMoved(UI ui, MouseEvent event)
    {
        return false;
    }

    protected void onMouseEntered(UI ui, MouseEvent event)
    {
    }

    protected void onMouseExited(UI ui, MouseEvent event)
    {
    }

    protected void onFocusChanged(UI ui, FocusEvent event)
    {
    }
}
