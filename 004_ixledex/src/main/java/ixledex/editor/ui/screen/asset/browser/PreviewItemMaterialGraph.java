/*
 * Gallery preview for a material graph asset: it shows the editor's shared material-graph
 * placeholder with a material-graph info text. Its context menu is a MaterialGraphPopup for this
 * asset, with the popup's own preview disabled.
 */
package ixledex.editor.ui.screen.asset.browser;

import app.MaterialAsset2;
import app.Strings;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.ui.screen.asset.popup.MaterialGraphPopup;

import com.ixledex.ui.widget.MenuPopup;

final class PreviewItemMaterialGraph extends PreviewItemPlaceholder<MaterialAsset2> {

	public PreviewItemMaterialGraph(BonzaiEditor editor, MaterialAsset2 graph, boolean gallery, String showAs) {
		super(editor, graph, gallery, showAs, editor.getDialogs().getMaterialGraphPlaceholder());

		setInfoText(Strings.materialGraph);
	}

	@Override
	protected final MenuPopup createPopup() {
		MaterialGraphPopup popup = new MaterialGraphPopup();
		popup.init(editor, asset);
		popup.setShowPreview(false);
		return popup;
	}
}
