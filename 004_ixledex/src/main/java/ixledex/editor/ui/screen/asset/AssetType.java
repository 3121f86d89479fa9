/*
 * Classifies a named asset path by testing its runtime class in a fixed order, so a class that
 * passes several checks gets the earliest one.
 */
package ixledex.editor.ui.screen.asset;

import app.MaterialAsset2;
import app.MaterialPlatformAsset;
import app.ModelAsset2;
import app.MotionFromStream;
import app.NamedPath;
import app.NamedValue;
import app.RetargetedMotionAsset;
import app.SceneNode;
import app.TextureAsset;

import ixledex.editor.BonzaiEditor;

import com.ixledex.animation.graph.AnimGraph;

public enum AssetType {
	Model, MotionAsset, MotionRetarget, AnimGraph, Material, MaterialGraph, Texture, GameObject, GameObjectBank, NotAnAsset;

	public static AssetType typeOf(BonzaiEditor editor, NamedPath asset) {
		if (asset instanceof ModelAsset2)
			return Model;
		if (asset instanceof MotionFromStream)
			return MotionAsset;
		if (asset instanceof RetargetedMotionAsset)
			return MotionRetarget;
		if (asset instanceof TextureAsset)
			return Texture;
		if (asset instanceof MaterialPlatformAsset)
			return Material;
		if (asset instanceof MaterialAsset2)
			return MaterialGraph;
		// Scene nodes split on the editor history: a node the history reports as in the scene
		// becomes GameObjectBank, and any other becomes GameObject. This is the only branch that
		// uses the editor.
		if (asset instanceof SceneNode) {
			SceneNode go = (SceneNode) asset;
			return editor.getHistory().isInScene(go) ? GameObjectBank : GameObject;
		}
		if (asset instanceof NamedValue) {
			NamedValue<?> named = (NamedValue<?>) asset;
			if (named.value instanceof AnimGraph)
				return AnimGraph;
		}
		// Also reached for null, because instanceof is false for null, and for a NamedValue that
		// holds anything other than an AnimGraph.
		return NotAnAsset;
	}
}
