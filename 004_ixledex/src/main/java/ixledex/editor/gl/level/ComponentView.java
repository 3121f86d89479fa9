package ixledex.editor.gl.level;

import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.component.IComponent;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.Renderer;

import java.util.function.Predicate;

/**
 * Visualization main draw routine.
 */
public interface ComponentView<T extends IComponent> extends IDestroyable {

    /** @return Whether to apply. */
    abstract boolean isEnabled();

    /**
     * Draw routine to override.
     * 
     * @param batch The target batch to draw on.
     */
    abstract void render(Renderer batch);

    /**
     * @return The game object filter for this component view.
     */
    abstract Predicate<GameObject> getGameObjectFilter();

    /**
     * Resets this view.
     */
    abstract void reset();
}
