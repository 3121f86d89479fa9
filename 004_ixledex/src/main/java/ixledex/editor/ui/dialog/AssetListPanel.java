/*
 * Shows a header, a list of asset names and a preview of the selected asset in a grid, with the
 * header spanning two cells. The constructor builds and places the widgets. init must then be
 * called with the editor and an asset array, whose order fixes the list rows, and getSelectedAsset
 * maps the chosen row back to that array.
 */
package ixledex.editor.ui.dialog;

import app.NamedPath;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.ui.screen.asset.browser.PreviewItemTooltip;

import com.ixledex.font.Anchor;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.List;
import com.ixledex.ui.widget.Panel;
import com.ixledex.util.Array;

class AssetListPanel extends Panel {
    private final Label headerLabel = new Label();
	private NamedPath[] assets;
	private final List<String> assetList;
	private PreviewItemTooltip previewTooltip;
	private BonzaiEditor editor;

	/* file list */
	public AssetListPanel() {
		headerLabel.getConstraint().gridWidth = 2;
		assetList = new List<>();
		Constraint constraint = assetList.getConstraint();
		constraint.gridY = -1;
		constraint.anchor = Anchor.Center;
		// Each selection change re-inits the preview with the newly selected asset and makes it
		// visible. That asset is null when no row is selected.
		assetList.addChangeListener(event -> {
			previewTooltip.init(editor, getSelectedAsset());
			previewTooltip.setVisible(true);
		});

		previewTooltip = new PreviewItemTooltip();
		constraint = previewTooltip.getConstraint();
		constraint.gridX = 1;
		constraint.gridY = -1;
		constraint.fillWidth = true;
		constraint.fillHeight = true;

		setLayout(new GridLayout());
		setInsets(0, 0, 0, 0);
		add(headerLabel);
		add(assetList);
		add(previewTooltip);
	}

	public final void init(BonzaiEditor programController,
                           Object headerText,
                           NamedPath[] assets) {
		this.editor = programController;
		this.assets = assets;

		headerLabel.setTextObject(headerText);

		// The preview stays empty until a row is chosen.
		previewTooltip.init(programController, null);

		Array<String> fileNames = new Array<String>();
		for (NamedPath file : assets) {
			fileNames.add(file.getName4());
		}
		assetList.setElements(fileNames);
	}

	/**
	 * Row index and array index match because init fills the list in array order. For assets [a,
	 * b] with row 1 selected this returns b. With no selection the index is negative and the
	 * result is null.
	 */
	public NamedPath getSelectedAsset() {
		int selIdx = assetList.getSelectedIndex();
		if (selIdx >= 0) {
			return assets[selIdx];
		}
		return null;
	}
}
