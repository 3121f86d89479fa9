package app;

import com.ixledex.opengl.IGLApi;
import com.ixledex.scene.SceneView;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.Widget;

/**
 * Module abstraction.
 *
 * Modules (stages) encapsulate the particular logic of application, and
 * can be switched each to other.
 */
public interface Module extends ContextAware {

    /**
     * Returns name of module.
     * @return module name.
     */
    String getName();

    /**
     * Narrowed so a module always exposes the application context.
     */
    @Override
    AppContext getApplication();

    /**
     * Renders this module.
     *
     * @param gl OpenGL interface.
     * @param sv camera instance.
     */
    void render(IGLApi gl, SceneView sv);

    /**
     * Returns widget for this module.
     *
     * @return module widget.
     */
    Widget createWidget();

    /**
     * Returns menu for this module.
     *
     * @return module menu.
     */
    Menu createMenu();

    /**
     * Meaning is set by each implementation.
     */
    boolean isEnabled();
}
