/*
 * Builds the plugin tool's root panel from a UI JSON resource, adds language, about and exit items
 * to the active module's menu, and on each frame swaps the active editor's widget into the panel
 * before laying it out and drawing it through the context's UI. Slot 0 of rootPanel is the editor
 * content slot, and an empty placeholder fills it when no module is active. Menu labels are set
 * once the items exist and again on a language change. Key presses on the panel drive back, about,
 * reload, fullscreen and log toggling. initialize must run before render or any key handling,
 * because they read rootPanel and the menus it creates.
 */
package ixledex.tool.plugin.ui;

import app.AppContext;
import app.DefaultLoadable;
import app.LangChangedEvent;
import app.Module;
import app.SetFlagAction;
import app.Strings;
import app.Subscribes;

import ixledex.tool.plugin.ui.log.LogPanel;
import ixledex.tool.plugin.ui.log.LogPush;

import com.ixledex.app.FullscreenMode;
import com.ixledex.camera.Viewport;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.KeyListener;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.scene.SceneView;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Widget;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.util.TimerSystem;

public final class PluginPanelController implements KeyListener, IDestroyable {
    private final AppContext context;
    private final LangMenu langMenu;
    
    /**
     * placeholder fills slot 0 of rootPanel whenever the context has no active module, so index 0
     * stays the editor content slot that refreshContent replaces.
     */
    private Panel rootPanel, placeholder;
    
    @BindToName("plugin-logs")
    private LogPanel logPanel;
    @BindToName("plugin-logpush")
    private LogPush logPush;
    
    /**
     * Created in addMenuItems; refreshLabels and the F1 handler dereference them, so neither may
     * run before the items exist.
     */
    private Menu aboutMenu, exitMenu;
    
    
    
    private PluginPanelController(AppContext context, LangMenu langMenu) {
        this.context = context;
        this.langMenu = langMenu;
    }
    
    public void initialize() {
        // Passing true makes a load failure throw instead of returning null, so rootPanel is
        // non-null after this line.
        rootPanel = WidgetLoader.readWidget(context, "/ixledex/tool/plugin/ui/main.ui.json", true);
        rootPanel.bindTo(this);
        rootPanel.addKeyListener(this);
        placeholder = new Panel();
        // Inserting at index 0 sets up the slot that refreshContent later reads with getWidget(0)
        // and replaces.
        rootPanel.insert(placeholder, 0);
        
        // DefaultLoadable is posted before the menu items exist, so listeners of that event cannot
        // rely on aboutMenu or exitMenu.
        context.post(new DefaultLoadable());
        
        addMenuItems();
        
        refreshLabels();
    }
    
    public void addMenuItems() {
        final Menu mainMenu = context.getModule().createMenu();
        
        mainMenu.addSeparator();
        
        // New items copy the style of the first Label or Menu already in the module's menu so they
        // match it; when there is none, setStyle receives null.
        final String dropDownItemStyle = findItemStyle(mainMenu);
        
        langMenu.setStyle(dropDownItemStyle);
        mainMenu.add(langMenu);
        
        mainMenu.addSeparator();
        
        aboutMenu = new Menu();
        aboutMenu.setStyle(dropDownItemStyle);
        aboutMenu.addActionListener(event -> context.getHud().showDialog(DialogAction.aboutDialog));
        mainMenu.add(aboutMenu);
        
        exitMenu = new Menu();
        exitMenu.setStyle(dropDownItemStyle);
        // The exit action first closes any open popup. It then steps back when getNextModule
        // returns a module, or exits the application when it returns null, which matches the label
        // chosen in refreshLabels.
        exitMenu.addActionListener(event -> {
            context.getUI().setPopup(null);
            if (context.getNextModule() != null) {
                context.getActions().consumeBackPress();
            } else {
                context.getActions().handleExit();
            }
        });
        mainMenu.add(exitMenu);
        
        // The new items have no text until refreshLabels assigns it, so it has to run here.
        refreshLabels();
    }
    
    /**
     * Returns the style of the first Label or Menu item in the given menu, or null if there is none.
     */
    private String findItemStyle(Menu mainMenu) {
        for (int i=0; i<mainMenu.getNumItems(); i++) {
            final Widget item = mainMenu.getItem(i);
            if (item instanceof Label || item instanceof Menu) {
                return item.getStyle();
            }
        }
        
        return null;
    }
    
    /**
     * Re-run on LangChangedEvent so the exit item's text follows the previous editor.
     */
    @Subscribes(eventType = LangChangedEvent.class)
    public void refreshLabels() {
        // LangChangedEvent can arrive before initialize; the rootPanel check skips the refresh
        // until the menus exist.
        if (rootPanel == null) {
            return;
        }
        
        final Module previousModule = context.getNextModule();
        
        // With a next module named Map, the exit item reads Strings.returnTo formatted with Map;
        // with no next module it reads Strings.exit.
        if (previousModule != null) {
            exitMenu.setTextObject(Strings.returnTo.format(new Object[]{previousModule.getName()}));
        } else {
            exitMenu.setTextObject(Strings.exit);
        }
        aboutMenu.setTextObject(Strings.aboutSign);
    }
    
    
    
    @Override
    public void destroy(IGLApi api) {
    
    }
    
    
    
    public void appendLog(String text) {
        // Any Throwable from the log widget is printed and swallowed, so logging never interrupts
        // the caller.
        try {
            logPanel.appends(text);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
    
    public void queueLog(String text) {
        // Failures are swallowed the same way as in appendLog.
        try {
            logPush.queue(text);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
    
    public void setLogVisible(boolean show) {
        logPanel.setVisible(show);
    }
    
    public boolean isLogVisible() {
        return logPanel.isVisible();
    }
    
    
    public void render(IGLApi api, SceneView sceneView) {
        final UI               ui     = context.getUI();
        final TimerSystem timerSystem = context.getTimer();
        final Viewport       viewport = sceneView.getViewport();
        
        // Content is swapped before forceSize, so a newly inserted editor widget is sized and
        // drawn in the same frame.
        refreshContent();
        
        rootPanel.forceSize(viewport.width, viewport.height);
        
        ui.setContents(rootPanel);
        // update receives the timer's elapsed milliseconds, and render then draws the updated tree
        // into the same viewport.
        ui.update(api.getSceneTarget(), viewport, timerSystem.getTimePassedMillis());
        ui.render(api, viewport);
    }
    
    private void refreshContent() {
        final Module activeEditor = context.getModule();
        // createWidget is called on every frame. Only a reference that differs from the current
        // slot-0 widget triggers a swap, so a module that keeps returning the same instance leaves
        // the tree untouched.
        final Widget content = activeEditor == null ? null : activeEditor.createWidget();
        
        final Widget oldContent = rootPanel.getWidget(0);
        if (oldContent != content) {
            rootPanel.remove(oldContent);
            Widget newContent = content;
            if (newContent == null) {
                newContent = placeholder;
            } else {
                // The incoming content is set to fill both axes with weight 1 so that it stretches
                // across the space rootPanel leaves free.
                final Constraint constraint = content.getConstraint();
                constraint.fillWidth = constraint.fillHeight = true;
                constraint.weightX = constraint.weightY = 1f;
            }
            rootPanel.insert(newContent, 0);
        }
    }
    
    
    
    
    
    @Override
    public boolean keyPressed(KeyEvent event) {
        final UI      ui = context.getUI();
        final boolean ctrlDown   = event.isControlDown();
        final boolean shiftDown  = event.isShiftDown();
        
        boolean consumed = false;
        switch (event.getKeyCode()) {
            case 27: // escape
                // Escape counts as consumed only when consumeBackPress handles it, so an unhandled
                // press stays available to other listeners.
                consumed = context.getActions().consumeBackPress();
                break;
            case 112: // F1: about
                if (!ctrlDown && !shiftDown) {
                    // This runs the about item's own action listener, so F1 and clicking About
                    // open the same dialog.
                    ui.performAction(aboutMenu, event, null);
                    consumed = true;
                }
                break;
            case 119: // F8: reload the UI
                // Reload works only in dev mode. It rebuilds rootPanel from the JSON and repeats
                // the menu setup by calling initialize.
                if (!ctrlDown && !shiftDown && AppContext.devMode) {
                    initialize();
                    refreshLabels();
                    consumed = true;
                }
                break;
            case 122: // F11: toggle fullscreen
                // F11 ignores modifiers. The mode object is flipped and then written back so the
                // application applies the change.
                final FullscreenMode fullscreenMode = context.getApplication2().getFullscreenMode();
                fullscreenMode.setFullscreen(!fullscreenMode.isFullscreen());
                context.getApplication2().setFullscreenMode(fullscreenMode);
                consumed = true;
                break;
            case 123: // F12: toggle log panel
                if (!ctrlDown && !shiftDown) {
                    // Applied as a SetFlagAction on the active editor rather than calling
                    // setLogVisible directly, so the editor decides how to show the log.
                    new SetFlagAction(!logPanel.isVisible()).applyFlag(context.getModule());
                    consumed = true;
                }
                break;
            default:
                break;
        }
        
        // Returning false lets the key fall through to other listeners.
        return consumed;
    }
    
}
