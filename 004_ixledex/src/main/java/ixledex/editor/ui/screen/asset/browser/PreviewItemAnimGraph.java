/*
 * Gallery preview for an animation graph asset: it shows the editor's shared anim-graph
 * placeholder with an anim-graph info text. Its context menu is an AnimGraphPopup for this asset,
 * with the popup's own preview turned off.
 */
package ixledex.editor.ui.screen.asset.browser;

import app.NamedValue;
import app.Strings;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.ui.screen.asset.popup.AnimGraphPopup;

import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.ui.widget.MenuPopup;

final class PreviewItemAnimGraph extends PreviewItemPlaceholder<NamedValue<AnimGraph>> {

	public PreviewItemAnimGraph(BonzaiEditor editor, NamedValue<AnimGraph> asset, boolean gallery, String showAs) {
		super(editor, asset, gallery, showAs, editor.getDialogs().getAnimGraphPlaceholder());

		setInfoText(Strings.animGraph);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected final MenuPopup createPopup() {
		AnimGraphPopup popup = new AnimGraphPopup();
		popup.init(editor, asset);
		popup.setShowPreview(false);
		return popup;
	}
}
