package ixledex.editor.ui.screen.model.collision;

import app.ColliderShape;
import app.SceneNode;
import app.ValidCallback;

/**
 * Holds collision list values and settings for editing
 *
 */
public final class CollisionSettings {
    /**
     * context
     */
    /*package*/
    SceneNode context;
    /**
     * entries
     */
    /*package*/
    ColliderShape[] entries;
    /**
     * entriesHolder
     */
    /*package*/
    ValidCallback<ColliderShape[]> entriesHolder;
    /**
     * selection
     */
    /*package*/
    CollisionGroup selection;

    /**
     * Create
     *
     * @param ctx
     * @param entries
     * @param holder
     */
    public CollisionSettings(SceneNode ctx,
                             ColliderShape[] entries,
                             ValidCallback<ColliderShape[]> holder) {
        // Keeps the caller's array reference as given, so later changes to entries are seen on
        // both sides.
        this.context = ctx;
        this.entries = entries;
        this.entriesHolder = holder;
        // Starts with no collision group selected; selection stays null until it is set elsewhere
        // in this package.
        this.selection = null;
    }
}
