/*
 * Builds the notification as a Hud file callback. Its valid-value handler casts the value to a
 * File and loads that file into the viewer as a model, using the reader settings from
 * ModelLoadCommand.createSettings.
 */
package app;

import ixledex.tool.plugin.ui.Hud;
import ixledex.viewer.ModelViewer;

import java.io.File;

public final class HudCommand extends NotificationAction {
    private Hud.FileCallback createNotificationCallback(ModelViewer app) {
        return new Hud.FileCallback(new ValidCallback() {
            private void loadFile(File file) {
                new ModelLoadCommand(ModelLoadCommand.createSettings(file)).loadModel(app);
            }

            @Override
            public final void onValid(Object value) {
                File file = (File) value;
                loadFile(file);
            }
        });
    }

    @Override
    protected final Hud.FileCallback buildNotification(ContextAware app) {
        return createNotificationCallback((ModelViewer) app);
    }
}
