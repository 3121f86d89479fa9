/*
 * Serves as the facade each attached extension receives. It builds one AssetFacade, AssetLoader,
 * LightSettings and SelectionRelay around the editor. Other calls go on to the active world, the
 * HUD, the task runner or the editor's plug-in menu. Menus and panels it opened are tracked so
 * that closeAll, run by ComponentRegistry.detachAll after the extensions detach, can take them
 * down.
 */
package app;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.gl.level.ComponentView;
import ixledex.editor.ui.EditorLayout;
import ixledex.tool.plugin.ui.Hud;
import ixledex.tool.plugin.ui.WidgetLoader;
import ixledex.tool.plugin.ui.loading.dialog.WaitDialog;

import com.ixledex.gamekit.component.IComponent;
import com.ixledex.threading.Task;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Widget;
import com.ixledex.util.Array;

import java.io.File;
import java.util.function.Supplier;

public final class EditorHub {

    @Bound
    private BonzaiEditor editor;
    @Bound
    private AppContext appContext;
    @Bound
    private EditorLayout editorUi;

    private final AssetFacade assets;
    private final AssetLoader loader;
    private final LightSettings renderSettings;
    private final SelectionRelay selection;
    private final Array<Menu> menus = new Array();
    private final Array<Panel> panels = new Array();

    public EditorHub(BonzaiEditor editor) {
        // The @Bound fields are not set in this class; the injector receives the instance before
        // the helpers are created.
        editor.getInjector().inject(this);
        assets = new AssetFacade(editor);
        loader = new AssetLoader(editor);
        renderSettings = new LightSettings(editor);
        selection = new SelectionRelay(editor);
    }

    public final void closeAll() {
        // Menus are closed from the last one back. closeMenu removes each menu from this list and
        // from the plug-in menu, so every pass shrinks the list until it is empty.
        while (!menus.isEmpty()) {
            Menu menu = menus.get(menus.size()-1);
            closeMenu(menu);
        }
        while (!panels.isEmpty()) {
            // Panels are only dropped from the tracking list; unlike menus, no editor UI call is
            // made for them.
            Panel m = panels.get(panels.size()-1);
            panels.remove(m);
        }
    }

    /**
     * Registers a component type with the editor.
     */
    private void registerComponentType(Class<? extends IComponent> component) {
        editor.getActiveWorld().getComponentRegistry().registerComponentType(component);
    }

    private void unregisterComponentType(Class<? extends IComponent> component) {
        editor.getActiveWorld().getComponentRegistry().unregisterComponentType(component);
    }

    public final void registerLevel(ComponentView<?> level) {
        // The view goes to the registry of whichever world is active now, so unregisterLevel must
        // run while that world is still active to reach the same entry.
        editor.getActiveWorld().getComponentRegistry().addLevel(level);
    }

    public final void unregisterLevel(ComponentView<?> level) {
        editor.getActiveWorld().getComponentRegistry().removeLevel(level);
    }

    public final void openMenu(Menu menu) {
        // Tracking the menu here is what lets closeAll find and remove it later.
        menus.add(menu);
        editorUi.getEditorMenu().getPlugins().add(menu);
    }

    public final void closeMenu(Menu menu) {
        menus.remove(menu);
        editorUi.getEditorMenu().getPlugins().remove(menu);
    }

    private void addPanel(Panel panel) {
        panels.add(panel);
    }

    private void removePanel(Panel panel) {
        panels.remove(panel);
    }

    /** The build platforms of the open project (the level export dialog). */
    public final ixledex.editor.Project getPlatformConfig() {
        return editor.getActiveWorld().getBuildSettings();
    }

    public final void showMessageBox(Hud.MessageBoxContent content) {
        appContext.getHud().showMessageBox(content);
    }

    public final void reportError(Throwable t) {
        appContext.getHud().showErrorWithContext((Object) null, t);
    }

    public final void showMessage(Object message) {
        appContext.getHud().showMessage(message);
    }

    public final void browseFile(ValidCallback<File> callback) {
        appContext.getHud().browseFileWithFilter(callback, null, false, null);
    }

    public final <T extends Widget> T getWidget(String path) {
        return WidgetLoader.loadWidgetFromPath(editor, path);
    }

    public final void runTask(Task<Boolean> task) {
        appContext.getTaskRunner().submit(task);
    }

    public final <T> T runWithWaitDialog(Translatable message, Supplier<T> callback) {
        // Returns whatever WaitDialog.run returns for the callback while the dialog shows the
        // message.
        return WaitDialog.run(appContext, null, message, callback);
    }

    public final AssetFacade getAssets() {
        return assets;
    }

    public final AssetLoader getLoader() {
        return loader;
    }

    public final LightSettings getRenderSettings() {
        return renderSettings;
    }

    private SelectionRelay getSelection() {
        return selection;
    }
}
