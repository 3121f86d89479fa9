/*
 * Links the name widget to the model shown by the owning panel: it supplies the current name and
 * file-path prefix, checks a proposed name, and renames through the editor history, then inspects
 * the model the rename produced.
 */
package ixledex.editor.ui.screen.asset.model;

import app.ModelAsset2;
import app.ValidCallback;

import ixledex.editor.ui.screen.asset.NewAssetPanel;
import ixledex.tool.ui.widget.NameWidget;

final class ModelOptionsRenamer implements NameWidget.Renamer {

	final ModelOptionsPanel owner;
	
	ModelOptionsRenamer(ModelOptionsPanel owner) {
		super();
		this.owner = owner;
	}

	@Override
	public final String getName() {

		return owner.model != null ? app.AssetRepository.getName3(owner.model.getName4()) : null;
	}

	@Override
	public final String getPrefix() {

		return owner.model != null ? owner.model.getFilePath() : null;
	}

	@Override
	public final boolean isNameAvailable(String name) {

		String path, assetPath;
		String assetName = name;
		// The proposed name must keep the model's file path as prefix, and only the rest is
		// validated; for example path "models/" and name "models/tree" checks "tree".
		if (!assetName.startsWith(path = owner.model.getFilePath())) {
			return false;
		}
		assetPath = assetName.substring(path.length());
		return NewAssetPanel.isModelNameValid(owner.editor, path, assetPath);
	}
	
	@Override
	public final void rename(String name) {

		owner.editor.getHistory()
		.renameModel(owner.model, name, new ValidCallback() {

			private void select(ModelAsset2 model) {
				
				owner.projectPanels.inspectModel(model, false);
			}

			@Override
			public final void onValid(Object object) {
				
				ModelAsset2 created = (ModelAsset2)object;
				select(created);
			}
		});	
	}
}
