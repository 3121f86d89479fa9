package ixledex.editor.ui.screen.editor;

import app.GridLayer;
import app.AppContext;
import app.Bound;
import app.SceneGraph;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.gl.level.LevelModeController;

import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.opengl.helper.Picker;

/**
 * Manages the elements of a single editing layer: grid, camera, selection,
 * level and tool.
 */
public final class EditorLayer implements IDestroyable {

    /**
     * The application context.
     */
    @Bound
    private AppContext context;
    /**
     * The controlling {@link BonzaiEditor}.
     */
    @Bound
    private BonzaiEditor editorHost;
    /**
     * Whether the grid follows the level bounds instead of being infinite.
     */
    private final boolean gridMode;
    /**
     * The screen handling this layer.
     */
    private final EditorScreen owner;
    /**
     * Renders the editor grid.
     */
    private final GridLayer gridRenderer;
    /**
     * The camera controller for this layer.
     */
    private final EditorCameraController cameraController;
    /**
     * The controller state for this layer.
     */
    private final SelectionHandler toolState;
    /**
     * The level controller for this layer.
     */
    private LevelModeController level;
    /**
     * The tool in use for this level.
     */
    private EditorTool tool;

    /**
     * @param level the level controller to change to.
     */
    public final void setLevel(final LevelModeController level) {
        if (this.level != level) {
            this.level = level;

            // Any level change clears the selection and resets to the default tool, since the old
            // selection belongs to the previous level.
            this.toolState.getSelection().clearSelection();

            if (level == null) {
                // A layer without a level also disables its camera; setting a level does not turn
                // the camera back on.
                this.cameraController.setActive(false);
            }
            setTool(null);
        }
    }

    final void refresh() {
        final LevelModeController level;
        if ((level = this.level) != null) {
            // A bounds-fitted grid follows the level; an infinite grid is only built again once destroyed.
            gridRenderer.fitToBoundable(level.getLevel());
        }
    }

    /**
     * Releases the grid renderer.
     */
    @Override
    public final void destroy(final IGLApi api) {
        gridRenderer.destroy(api);
    }

    public EditorLayer(final EditorScreen owner, final boolean gridMode) {
        // Injection runs first, because the grid renderer below needs the context.
        owner.getEditorHost().getApplication().register(this);

        this.owner = owner;
        this.gridMode = gridMode;
        this.gridRenderer = new GridLayer(this.context, gridMode
                ? GridLayer.GridMode.gridAxis
                : GridLayer.GridMode.infinite);
        this.cameraController = new EditorCameraController(this);
        this.toolState = new SelectionHandler(this);
    }

    /**
     * Discards the assigned nodes.
     */
    final void reset() {
        toolState.getSelection().clearSelection();
    }

    public final EditorTool getTool() {
        return this.tool;
    }

    public final void setTool(final EditorTool tool) {
        // Null selects the selection's default tool, so the tool is never left null after this
        // call.
        this.tool = tool == null
                ? this.toolState.getSelection().objectTools
                : tool;
    }

    public final EditorSelection getState() {
        return toolState.getSelection();
    }

    public final SceneGraph getScene() {
        return level != null
                ? level.getLevel()
                : null;
    }

    public final Picker getPicker() {
        return this.toolState.getPicker();
    }

    private AppContext getContext() {
        return context;
    }

    public final BonzaiEditor getEditorHost() {
        return editorHost;
    }

    public final boolean isGridMode() {
        return gridMode;
    }

    public final EditorScreen getOwner() {
        return owner;
    }

    public final GridLayer getGridRenderer() {
        return gridRenderer;
    }

    public final EditorCameraController getCameraController() {
        return cameraController;
    }

    public final SelectionHandler getToolState() {
        return toolState;
    }

    public final LevelModeController getLevel() {
        return level;
    }
}
