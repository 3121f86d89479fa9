/*
 * Groups the level entries, a map from scene model to its motion assets, and a set of names.
 */
package ixledex.editor.plugin.levelexport;

import app.BaseMotionAsset;
import app.ModelAsset2;

import com.ixledex.util.Array;

import java.util.HashMap;
import java.util.HashSet;

final class ExportRegistry {

    final Array<LevelEntry> entries = new Array<>();

    final HashMap<ModelAsset2, HashSet<BaseMotionAsset>> sceneAssets = new HashMap<>();

    final HashSet<String> names = new HashSet<>();
}
