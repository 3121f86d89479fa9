/*
 * Callback contract for reporting asset changes, with one method per kind of asset. Each method
 * gets the changed item, a second related item for several kinds, and a ChangeType telling whether
 * it was added, moved, removed or refreshed.
 */
package app;

import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.spline.Spline;

public interface AssetChangeListener
{
	enum ChangeType
	{
		add,
		move,
		remove,
		refresh,
	}

	void onNodeChanged(ModelAsset2 changedNode, ChangeType changeType);
	void onLinkChanged(BaseMotionAsset source, BaseMotionAsset target, ChangeType changeType);
	void onTextureChanged(TextureAsset changedAsset, ChangeType changeType);
	void onElementsChanged(NamedValue<RetargetInfo> ref, NamedValue<RetargetInfo> newParam, ChangeType changeType);
	void onSplinesChanged(NamedValue<Spline> ref, NamedValue<Spline> newParam, ChangeType changeType);
	void onGraphsChanged(NamedValue<AnimGraph> ref, NamedValue<AnimGraph> newParam, ChangeType changeType);
	void onMaterialChanged(MaterialAsset2 material, MaterialAsset2 platform, ChangeType changeType);
	void onPlatformChanged(MaterialPlatformAsset platform, MaterialPlatformAsset oldName, ChangeType changeType);
	/**
	 * Takes only a ChangeType, with no asset argument.
	 */
	void onChange(ChangeType access);

	void onModelChanged(SceneNode target, ChangeType changeType);
}
