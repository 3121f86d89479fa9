/*
 * Immutable record tying a level name to its scene model and transform, all set once in the
 * constructor.
 */
package ixledex.editor.plugin.levelexport;

import app.ModelAsset2;

import com.ixledex.math.Transform;

final class LevelEntry {

    final String name;
    final ModelAsset2 scene;
    final Transform transform;

    public LevelEntry(String name, ModelAsset2 scene, Transform transform) {

        this.name = name;
        this.scene = scene;
        this.transform = transform;
    }
}
