/*
 * Implements ToolHost for a desktop run: it reaches the operating system through java.awt.Desktop
 * for links, mail and files, and through Swing's FileSystemView for home folders and display
 * names. It maps cursor kinds onto predefined AWT cursors for the scene's canvas.
 * createApplication builds and runs a windowed application from ApplicationOptions and returns the
 * AppContext of its UiScene. Both launchModule variants post that same creation to the Swing event
 * queue, reusing the caller's GL api so the new window can share it, and then add and start the
 * requested module there.
 */
package app;

import com.ixledex.app.ApplicationSettings;
import com.ixledex.app.FullscreenMode;
import com.ixledex.app.GLApplet;
import com.ixledex.app.GLFrame;
import com.ixledex.app.IApplication;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.math.Color4;
import com.ixledex.math.Size;
import com.ixledex.opengl.GLApiName;
import com.ixledex.opengl.IGLApi;
import com.ixledex.scene.ISceneTarget;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URI;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileSystemView;

public final class DefaultRenderer implements ToolHost {
    /**
     * One shared view serves the home directory, display names, type descriptions and the root
     * label cache.
     */
    private final FileSystemView fileSystemView = FileSystemView.getFileSystemView();

    @Override
    public void applyIcon(final IApplication application) {
        // Only a GLFrame gets the icon; other application kinds are left as they are.
        if (application instanceof GLFrame) {
            // The resource stream is closed by try-with-resources, and any failure, including a
            // missing or unreadable image, is dropped so the window simply keeps its default icon.
            try (InputStream stream = new Stream("/ixledex/tool/logo/icon.png").open()) {
                final BufferedImage image = ImageIO.read(stream);
                ((GLFrame) application).setIconImage(image);
            } catch (final Throwable ignore) {
            }
        }
    }

    @Override
    public void closeApplication(final IApplication application, final boolean exit) {
        if (exit) {
            application.exit();
        } else {
            application.destroy();
        }
    }

    @Override
    public void openUrl(final String url) {
        try {
            // Each Desktop call is guarded twice, for Desktop support and for the BROWSE action,
            // so on a platform without them the call does nothing rather than throw.
            if (
                    Desktop.isDesktopSupported()) {
                final Desktop desktop = Desktop.getDesktop();
                if (desktop.isSupported(Desktop.Action.BROWSE)) {
                    desktop.browse(new URI(url));
                }
            }
        } catch (final Throwable throwable) {
            // A malformed URL (URISyntaxException) or a failed browse is logged here and not
            // passed on to the caller.
            Log.printStack(throwable);
        }
    }

    @Override
    public void mailTo(final String mail) {
        try {
            if (Desktop.isDesktopSupported()) {
                final Desktop desktop = Desktop.getDesktop();
                if (desktop.isSupported(Desktop.Action.MAIL)) {
                    // The three-argument URI constructor takes the address as the scheme-specific
                    // part and quotes characters that are illegal in a URI, so a plain address
                    // needs no escaping by the caller.
                    desktop.mail(new URI("mailto", mail, null));
                }
            }
        } catch (final Throwable throwable) {
            Log.printStack(throwable);
        }
    }

    @Override
    public void revealFile(File file) {
        try {
            // A plain file is swapped for its folder so the browser shows where it lives; if the
            // file has no parent, the browse call fails and is logged below.
            if (!file.isDirectory()) {
                file = file.getParentFile();
            }

            if (Desktop.isDesktopSupported()) {
                final Desktop desktop = Desktop.getDesktop();
                if (desktop.isSupported(Desktop.Action.BROWSE)) {
                    desktop.browse(file.toURI());
                }
            }
        } catch (final Throwable throwable) {
            Log.printStack(throwable);
        }
    }

    @Override
    public void openFile(final File file) {
        try {
            if (Desktop.isDesktopSupported()) {
                final Desktop desktop = Desktop.getDesktop();
                if (desktop.isSupported(Desktop.Action.OPEN)) {
                    desktop.open(file);
                }
            }
        } catch (final Throwable throwable) {
            Log.printStack(throwable);
        }
    }

    @Override
    public File getHomeDirectory() {
        // The home directory comes from the platform's file system view, not from a system
        // property.
        return fileSystemView.getHomeDirectory();
    }

    @Override
    public String getDisplayName(final File file) {
        return fileSystemView.getSystemDisplayName(file);
    }

    @Override
    public String getTypeDescription(final File file) {
        return fileSystemView.getSystemTypeDescription(file);
    }

    /** The roots' display names, read once per root (reading a drive's name can be slow). */
    private final java.util.Map<File, String> rootLabels = new java.util.HashMap<>();

    @Override
    public void ensureRoot(final File root) {
        // The display name is fetched only on the first call for a root; later calls for an equal
        // File reuse the cached label.
        rootLabels.computeIfAbsent(root, fileSystemView::getSystemDisplayName);
    }

    @Override
    public String getRootLabel(final File root) {
        // This returns null for a root that has not been passed to ensureRoot yet.
        return rootLabels.get(root);
    }

    @Override
    public void setCursor(final ISceneTarget target, final CursorController.CursorType cursorType) {
        // A target without an AWT canvas gives null here, and both cursor methods then do nothing.
        final Component component = (Component) target.getComponent().getAwtCanvas();
        if (component == null) {
            return;
        }

        final Cursor newCursor = toAwtCursor(cursorType);
        component.setCursor(newCursor);
    }

    @Override
    public void restoreCursor(final ISceneTarget target) {
        final Component component = (Component) target.getComponent().getAwtCanvas();
        if (component == null) {
            return;
        }

        // The current cursor is replaced only when it is a different instance from the predefined
        // default, which avoids a redundant setCursor.
        final Cursor defaultCursor = component.getCursor();
        if (defaultCursor != null) {
            final Cursor newCursor = toAwtCursor(CursorController.CursorType.DEFAULT_CURSOR);
            if (defaultCursor != newCursor) {
                component.setCursor(newCursor);
            }
        }
    }

    private Cursor toAwtCursor(final CursorController.CursorType cursorType) {
        int cursor;

        switch (cursorType) {
            case CROSSHAIR_CURSOR:
                cursor = Cursor.CROSSHAIR_CURSOR;
                break;
            case TEXT_CURSOR:
                cursor = Cursor.TEXT_CURSOR;
                break;
            case WAIT_CURSOR:
                cursor = Cursor.WAIT_CURSOR;
                break;
            case SW_RESIZE_CURSOR:
                cursor = Cursor.SW_RESIZE_CURSOR;
                break;
            case SE_RESIZE_CURSOR:
                cursor = Cursor.SE_RESIZE_CURSOR;
                break;
            case NW_RESIZE_CURSOR:
                cursor = Cursor.NW_RESIZE_CURSOR;
                break;
            case NE_RESIZE_CURSOR:
                cursor = Cursor.NE_RESIZE_CURSOR;
                break;
            case N_RESIZE_CURSOR:
                cursor = Cursor.N_RESIZE_CURSOR;
                break;
            case S_RESIZE_CURSOR:
                cursor = Cursor.S_RESIZE_CURSOR;
                break;
            case W_RESIZE_CURSOR:
                cursor = Cursor.W_RESIZE_CURSOR;
                break;
            case E_RESIZE_CURSOR:
                cursor = Cursor.E_RESIZE_CURSOR;
                break;
            case HAND_CURSOR:
                cursor = Cursor.HAND_CURSOR;
                break;
            case MOVE_CURSOR:
                cursor = Cursor.MOVE_CURSOR;
                break;
            // Any kind without its own case here, such as DEFAULT_CURSOR, maps to the default
            // arrow.
            default:
                cursor = Cursor.DEFAULT_CURSOR;
                break;
        }

        return Cursor.getPredefinedCursor(cursor);
    }

    @Override
    public void openEditor(final File file) {
        final TranslationDialog dialog = new TranslationDialog(file);
        // The dialog's UI is built before it is shown, so it never appears empty.
        dialog.buildUi();
        dialog.setVisible(true);
    }

    @Override
    public boolean isApplet(IApplication application) {
        return application instanceof GLApplet;
    }

    @Override
    public boolean isSingleInstance() {
        // Answering false permits more than one instance of the application to run.
        return false;
    }

    @Override
    public boolean supportsFileManager() {
        return true;
    }

    @Override
    public void onPreferencesChanged() {
    }

    public static AppContext createApplication(final ApplicationOptions options) {

        // The GL api from the options may be null; when it is set, the renderer is initialised
        // with it below.
        final ApplicationSettings settings = new ApplicationSettings(options.apiName, options.renderMode, options.glApi);
        settings.setFullscreenMode(new FullscreenMode(options.fullscreenMode));
        settings.setSceneSize(new Size(options.sceneWidth, options.sceneHeight));
        settings.setScene(UiScene.class);

        // An opaque grey with 64 of 255 in each colour channel.
        settings.setBackgroundColor(new Color4(0.2509804f, 0.2509804f, 0.2509804f, 1.0f));

        // On close, the renderer's GL resources are released through runInGl, which hands it the
        // GL api; the cast assumes the scene is the UiScene set above.
        settings.setClosingFunction(application -> {
            final AppContext ui = ((UiScene) application.getSceneTarget().getScene()).getUi();
            ui.runInGl(api ->
                    ui.getRenderer().destroy(api)
            );
        });
        settings.setUseMultipleContext(options.useMultipleContext);

        final IApplication winApp = settings.createApp();

        // The scene and its AppContext are read only after run().
        winApp.run();

        final AppContext appContext = ((UiScene) winApp.getSceneTarget().getScene()).getUi();
        // A supplied api, passed on from a parent application, is handed to the new renderer;
        // without one, init is not called here.
        if(options.glApi!=null){
            appContext.getRenderer().init(options.glApi);
        }
        
        return appContext;
    }

    @Override
    public <T extends Module> boolean launchModule(final AppContext context, final Class<T> moduleClass, final Action<T> action) {
        // The work is queued on the Swing event thread, so this returns true at once, before the
        // new window or module exists.
        SwingUtilities.invokeLater(() -> {
            final IApplication application = context.getApplication2();
            // With no scene target, the new application falls back to LWJGL3 and no shared api;
            // otherwise it takes the caller's api and api name.
            GLApiName apiName = GLApiName.LWJGL3;
            IGLApi api = null;
            if (application.getSceneTarget() != null) {
                api = application.getSceneTarget().getGLApi();
                apiName = application.getSceneTarget().getGLApiName();
            }

            final ApplicationOptions options = new ApplicationOptions();
            options.apiName = apiName;
            options.glApi = api;
            options.useMultipleContext = true;
            final AppContext newContext = createApplication(options);
            // The new context is registered as a child of the caller's context; the variant below,
            // which starts from an IApplication, registers it nowhere.
            context.addChild(newContext);

            // The module is added before it is started, since startModule works on a module class
            // that the context already holds.
            newContext.addModule(moduleClass);
            newContext.<T>startModule(moduleClass, action);
        });

        return true;
    }

    @Override
    public <T extends Module> boolean launchModule(final IApplication application, final Class<T> moduleClass, final Action<T> action) {
        SwingUtilities.invokeLater(() -> {
            GLApiName apiName = GLApiName.LWJGL3;
            IGLApi api = null;
            if (application.getSceneTarget() != null) {
                api = application.getSceneTarget().getGLApi();
                apiName = application.getSceneTarget().getGLApiName();
            }

            final ApplicationOptions options = new ApplicationOptions();
            options.apiName = apiName;
            options.glApi = api;
            options.useMultipleContext = true;
            final AppContext newContext = createApplication(options);
            newContext.addModule(moduleClass);
            newContext.<T>startModule(moduleClass, action);
        });

        return true;
    }

    @Override
    public boolean isFullscreenAllowed() {
        return true;
    }

    @Override
    public void onShutdown() {

    }

    @Override
    public void onStartup() {

    }
}
