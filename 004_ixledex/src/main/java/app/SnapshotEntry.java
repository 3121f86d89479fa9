package app;

import com.ixledex.gamekit.GameObject;
import com.ixledex.opengl.IGLApi;
import com.ixledex.renderer.Renderer;

import java.util.function.Predicate;

/**
 * A saved state of the level drawn over the edited one; the level's game objects are visited with
 * it after it is drawn.
 */
public interface SnapshotEntry {
    boolean isEnabled();

    /** True when the entry's name contains the filter text. */
    boolean matches(String filter);

    void render(Renderer renderer);

    Predicate<GameObject> getVisitor();

    void reset();

    /**
     * Takes the GL api, so it runs where GL calls can be made.
     */
    void destroy(IGLApi api);
}
