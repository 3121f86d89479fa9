/*
 * Loads widget trees from UI JSON resources through UiIO, using the context's UI assets, and
 * registers every widget of a loaded tree with the context before returning the root.
 */
package ixledex.tool.plugin.ui;

import app.ActiveEditor;
import app.Logger;
import app.SceneContext;

import com.ixledex.io.Stream;
import com.ixledex.serialize.UiIO;
import com.ixledex.ui.widget.Widget;
import com.ixledex.ui.widget.WidgetTraversal;
import com.ixledex.ui.widget.bind.WidgetXml;

public final class WidgetLoader {
    
    private static <T extends Widget> T loadWidgetFromScene(ActiveEditor ae, Class<T> widgetClass, boolean showStackTrace) {
        return loadWidget(ae.getContext(), widgetClass, showStackTrace);
    }
    
    public static <T extends Widget> T loadWidget(SceneContext context, Class<T> widgetClass, boolean showStackTrace) {
        // widgetClass must carry @WidgetXml; its value is the resource path handed to readWidget.
        final WidgetXml annotation = widgetClass.getAnnotation(WidgetXml.class);
        return readWidget(context, annotation.value(), showStackTrace);
    }
    
    public static <T extends Widget> T loadWidgetFromScene(ActiveEditor ae, String uiFile) {
        return readWidget(ae.getContext(), uiFile, true);
    }
    
    public static <T extends Widget> T readWidget(SceneContext context, String uiFile, boolean showStackTrace) {
        try {
            final Widget root = UiIO.read(new Stream(uiFile), context.getUI().getAssets());
            registerWidgets(root, context);
            // This cast is unchecked, so a root of another type fails only where the caller
            // assigns the result.
            return (T)root;
        } catch (Throwable t) {
            // With true the error is rethrown wrapped in a RuntimeException; with false it is
            // logged at Error level and null is returned, which callers must handle.
            if (showStackTrace) {
                throw new RuntimeException(t);
            } else {
                context.getLogger().log(Logger.Level.Error, t);
                return null;
            }
        }
    }
    
    private static void registerWidgets(Widget root, SceneContext context) {
        root.traverse(wi -> {
            context.registerWidget(wi);
            // DEEP_TRAVERSAL keeps descending, so nested children are registered as well.
            return WidgetTraversal.Status.DEEP_TRAVERSAL;
        });
    }
}
