package app;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.EditorSettings;
import ixledex.tool.plugin.ui.component.browser.FileBrowserController;
import ixledex.tool.ui.importer.ModelImportPanel;

import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.opengl.IGLApi;
import com.ixledex.ui.widget.Widget;

/**
 * The editor screen of the model importer (reader options of a model source). ProjectPanels opens
 * the importer with a callback and pushes this screen; once the importer has answered, the screen
 * leaves the stack, and leaving it unanswered cancels the request. It also keeps the file browser's
 * folder and filter in the editor settings.
 */
public final class FbxImportPlugin implements Screen {
    private final AppContext context;
    private final BonzaiEditor editor;
    private final ScreenStack screens;
    private ModelImportPanel importer;

    @PostConstruct
    private void createImporter() {
        importer = new ModelImportPanel(context);
        // Starts the importer with the options of a freshly created reader settings object.
        importer.setDefaultOptions(new ModelReaderSettings().options);
    }

    public final ModelImportPanel getImporter() {
        return importer;
    }

    /**
     * The folder and filter of the file browser go into the editor settings.
     */
    public final void saveBrowserState(EditorSettings settings) {
        FileBrowserController browser = context.getFileBrowser();
        settings.setResourcePath(browser.getFolder());
        settings.setFilter(browser.getFileFilterText());
    }

    public final void restoreBrowserState(EditorSettings settings) {
        FileBrowserController browser = context.getFileBrowser();
        // A null path or filter leaves the browser's current folder or filter as it is.
        if (settings.getResourcePath() != null) {
            browser.setFolder(settings.getResourcePath());
        }
        if (settings.getFilter() != null) {
            browser.setFileFilterText(settings.getFilter());
        }
    }

    @Override
    public final AppContext getContext() {
        return context;
    }

    @Override
    public final Widget getWidget() {
        // Null until createImporter has run after construction.
        return importer == null ? null : importer.getPanel();
    }

    /**
     * Refuses to close by itself, so the screen stack pops it (which cancels the request).
     */
    @Override
    public final boolean canClose() {
        return false;
    }

    @Override
    public final void onPhase(ScreenPhase phase) {
        if (phase == ScreenPhase.EXIT) {
            // Expects createImporter to have run, since importer is used here without a null
            // check.
            importer.cancel();
        }
    }

    /**
     * Leaves the stack once the importer has answered.
     */
    @Override
    public final void update() {
        // The top-screen check keeps the pop from removing this screen while another screen sits
        // above it; update keeps polling until it is on top again.
        if (!importer.hasCallback() && screens.getTopScreen() == this) {
            screens.popScreen(this);
        }
    }

    @Override
    public final void destroy(IGLApi api) {
    }

    public final BonzaiEditor getEditor() {
        return editor;
    }

    private FbxImportPlugin(AppContext context, BonzaiEditor editor, ScreenStack screens) {
        this.context = context;
        this.editor = editor;
        this.screens = screens;
    }
}
