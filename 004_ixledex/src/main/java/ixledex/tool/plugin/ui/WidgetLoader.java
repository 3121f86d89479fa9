/*
 * Builds widget trees from UI XML files. Each public entry point works out an XML path, from a
 * Module, from a class's @WidgetXml annotation or from a literal path, and passes it to
 * readWidget. readWidget parses the file against the application's UI assets, then calls
 * app.unregister on every widget its traversal visits. The strictly flag chooses between
 * rethrowing a failure and logging it with a null result.
 */
package ixledex.tool.plugin.ui;

import app.AppContext;
import app.Logger;
import app.Module;

import com.ixledex.io.Stream;
import com.ixledex.serialize.UiIO;
import com.ixledex.ui.widget.Widget;
import com.ixledex.ui.widget.WidgetTraversal;
import com.ixledex.ui.widget.bind.WidgetXml;

public final class WidgetLoader {

    public static <T extends Widget> T loadWidget(Module module, Class<T> widgetClass, boolean strictly) {
        return loadWidgetByClass(module.getApplication(), widgetClass, strictly);
    }

    public static <T extends Widget> T loadWidgetByClass(AppContext app, Class<T> widgetClass, boolean strictly) {
        // The class must carry @WidgetXml: without it getAnnotation returns null and this line
        // throws NullPointerException before readWidget's try block, so strictly=false does not
        // soften it.
        return readWidget(app, widgetClass.getAnnotation(WidgetXml.class).value(), strictly);
    }

    public static <T extends Widget> T loadWidgetFromPath(Module module, String path) {
        return readWidget(module.getApplication(), path, true);
    }

    public static <T extends Widget> T readWidget(AppContext app, String xmlPath, boolean strictly) {
        try {
            Widget widget;
            (widget = UiIO.read(new Stream(xmlPath), app.getUi().getAssets()))
                .traverse(w -> {
                    app.unregister(w);
                    return WidgetTraversal.Status.DEEP_TRAVERSAL;
                });

            // The cast is unchecked under erasure, so a root widget of the wrong type fails with
            // ClassCastException at the caller's assignment, not here.
            return (T) widget;

        } catch (Throwable e) {
            // Any Throwable, including parse errors and Errors, lands here: strict callers get it
            // wrapped in RuntimeException, others get a logged error and null.
            if (strictly) {
                throw new RuntimeException(e);
            } else {
                app.getLogger().logException(Logger.LogMessage.Error, e);
            }

            return null;
        }
    }

    private static void bindWidgetTree(Widget widget, AppContext app) {
        widget.traverse(w -> {
            app.unregister(w);
            return WidgetTraversal.Status.DEEP_TRAVERSAL;
        });
    }

}
