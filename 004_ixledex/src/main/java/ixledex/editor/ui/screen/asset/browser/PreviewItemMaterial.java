/*
 * Previews a material on a sphere. registerWidgets creates and adds the preview area, and the
 * constructor then initialises it with the named material from the platform asset and the world's
 * lights. update resizes the area to the panel's viewport on every call. Failure is read from the
 * load task for that material name, and destroy clears the area before releasing its GL resources.
 */
package ixledex.editor.ui.screen.asset.browser;

import app.MaterialPlatformAsset;
import app.Strings;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.ui.screen.asset.popup.MaterialPopup;
import ixledex.tool.ui.mateditor.MaterialPreviewArea;
import ixledex.tool.ui.mateditor.PreviewShape;

import com.ixledex.camera.Viewport;
import com.ixledex.material.Material;
import com.ixledex.opengl.IGLApi;
import com.ixledex.threading.Task;
import com.ixledex.ui.widget.MenuPopup;

final class PreviewItemMaterial extends PreviewItemPanel<MaterialPlatformAsset> {

	private final String materialName;
	private MaterialPreviewArea previewArea;

	public PreviewItemMaterial(BonzaiEditor editor, MaterialPlatformAsset asset, String assetName, boolean gallery, String showAs) {
		super(editor, asset, gallery, showAs);
		this.materialName = assetName;

		Material material = asset.getMaterial(assetName);

		setInfoText(Strings.material);

		// Relies on registerWidgets having already created previewArea; otherwise this line throws
		// a NullPointerException.
		previewArea.init(editor.getApplication(), material, editor.getWorldModel().getLights());

		hideTitle(false);
	}

	@Override
	protected final void registerWidgets() {
		previewArea = new MaterialPreviewArea();
		previewArea.selectModel(PreviewShape.sphere);
		add(previewArea);
	}

	@Override
	protected final boolean isLoaded() {
		return true;
	}

	@Override
	protected final boolean isFailed() {
		// Failure is reported only when the task for materialName is in the Failed state; any
		// other state counts as not failed.
		if (asset.getTask(materialName).getState() == Task.TaskState.Failed)
			return true;
		return false;
	}

	@Override
	protected final String getPreviewName(MaterialPlatformAsset asset) {
		return toRelativePath(asset.getName4());
	}

	@Override
	public final void update(long elapsedTimeNs) {
		Viewport viewport = getViewportInternal();
		previewArea.setSize(viewport.width, viewport.height);
	}

	@Override
	public final void destroy(IGLApi gl) {
		previewArea.init(timeSource, null, null);
		previewArea.destroy(gl);
	}

	@Override
	protected final void onRebuild() {
	}

	@SuppressWarnings("unchecked")
	@Override
	protected final MenuPopup createPopup() {
		MaterialPopup popup = new MaterialPopup();
		popup.init(editor, asset);
		popup.setShowPreview(false);
		return popup;
	}
}
