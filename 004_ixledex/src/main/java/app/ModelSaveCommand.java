/*
 * Saves the viewer options to the ViewerSettings settings file in the format ModelLibraryIO
 * derives from that stream. Any Throwable, errors included, is logged at error level instead of
 * being thrown.
 */
package app;

import ixledex.viewer.ModelViewer;
import ixledex.viewer.ViewerSettings;
import ixledex.viewer.ViewerSettingsStore;
import com.ixledex.io.Stream;
import com.ixledex.serialize.ModelLibraryIO;

public final class ModelSaveCommand implements Action {

    public final void saveLibrary(ModelViewer app) {
        Stream stream = new Stream(ViewerSettings.settingsFile.getAbsolutePath());
        try {
            new ViewerSettingsStore(app.getOptions()).save(stream.openOut(), ModelLibraryIO.streamToFormat(stream));
        } catch (Throwable e) {
            app.getApplication().getLogger().logException(Logger.LogMessage.Error, e);
        }
    }

    @Override
    public final void run(ContextAware app) {
        saveLibrary((ModelViewer) app);
    }
}
