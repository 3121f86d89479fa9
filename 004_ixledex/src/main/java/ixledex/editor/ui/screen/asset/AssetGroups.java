/*
 * Groups editor assets by kind into seven lists: scene nodes, models, motions, textures,
 * materials, splines and spline control points. The fields are final but the arrays are mutable,
 * so callers fill and clear them in place.
 */
package ixledex.editor.ui.screen.asset;

import app.BaseMotionAsset;
import app.MaterialPlatformAsset;
import app.ModelAsset2;
import app.SceneNode;
import app.TextureAsset;

import com.ixledex.spline.ControlPoint;
import com.ixledex.spline.Spline;
import com.ixledex.util.Array;

public final class AssetGroups {
	public final Array<SceneNode> gameObjects = new Array<>();
	public final Array<ModelAsset2> models = new Array<>();
	public final Array<BaseMotionAsset> motions = new Array<>();
	public final Array<TextureAsset> textures = new Array<>();
	public final Array<MaterialPlatformAsset> materials = new Array<>();
	public final Array<Spline> splines = new Array<>();
	public final Array<ControlPoint> controlPoints = new Array<>();
}
