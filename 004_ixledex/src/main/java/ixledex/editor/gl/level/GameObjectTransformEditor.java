/*
 * Lets the transform gizmo move a level node. getTransform reports the node's world transform.
 * transform applies each gizmo delta to the node's local transform and then notifies the game
 * object editor. begin and end bracket a drag by deactivating the node and then restoring its
 * earlier active state.
 */
package ixledex.editor.gl.level;

import app.Bound;
import app.SceneNode;
import app.TransformGizmo;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.ui.screen.editor.EditorScreen;

import com.ixledex.gamekit.GameObject;
import com.ixledex.math.Transform;

/**
 * Transform target that moves a level game object.
 */
public final class GameObjectTransformEditor extends GameObjectBoundable implements TransformGizmo.EditTarget {

    @Bound
    private BonzaiEditor editor;

    @Bound
    private EditorScreen editorScreen;

    /** The state before inactive locking, during transform. */
    private boolean wasNodeActive;

    public GameObjectTransformEditor(BonzaiEditor editor, SceneNode gameObject) {
        super(gameObject);

        {
            // This constructor does not assign the editor and editorScreen fields used by
            // transform; the object is registered with the application instead.
            editor.getApplication().register(this);
        }
    }

    @Override
    public final Transform getTransform(Transform store) {
        return gameObject.getWorldTransform(store);
    }

    @Override
    public final void setTransform(Transform transform) {
        // Absolute transforms are rejected, so the gizmo has to go through transform with a delta.
        throw new IllegalStateException();
    }

    @Override
    public final void transform(Transform transform) {
        LevelModeController ctrl = editor.getCurrentLevel();
        Transform newLocal = new Transform();
        // In simulate mode, the delta is added to the world transform and the sum is converted
        // back into the parent's space; in other modes, it is added to the local transform
        // directly.
        if (ctrl.getMode() == LevelModeController.Mode.simulate) {
            Transform oldPivotWorld = new Transform();
            gameObject.getWorldTransform(oldPivotWorld);
            newLocal.add(oldPivotWorld, transform);
            SceneNode parent = gameObject.getParentNode();
            if (parent != null) {
                // Convert the new world transform into the parent's local space.
                parent.getWorldTransform(oldPivotWorld);
                newLocal.inverseMultiply(oldPivotWorld, newLocal);
            }
        } else {
            gameObject.copyLocalTransform(newLocal);
            newLocal.add(newLocal, transform);
        }

        gameObject.setLocalTransform(newLocal);
        editorScreen.getGameObjectEditor().onTransformChange(gameObject);
    }

    @Override
    public final void begin() {
        GameObject o = gameObject.getGameObject();
        wasNodeActive = o.isNodeActive();
        // The node stays inactive for the whole drag, and wasNodeActive lets end restore the prior
        // state.
        o.setNodeActive(false);
    }

    @Override
    public final void end() {
        gameObject.getGameObject().setNodeActive(wasNodeActive);
    }
}
