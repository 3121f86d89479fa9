package ixledex.editor.ui.screen.editor;

import com.ixledex.renderer.Renderer;

/**
 * A tool for editing a scene.
 */
public interface EditorTool {

    /**
     * @return true if the tool is currently working.
     */
    boolean isActive();

    /**
     * Updates the tool.
     */
    void update();

    /**
     * Renders the tool.
     *
     * @param renderer the renderer being used.
     */
    void render(final Renderer renderer);
}
