/*
 * Shows an options tab and a preview tab for one texture asset and follows repository changes to
 * it. init hands the asset to both tabs and registers this panel as an update listener;
 * onTextureUpdate then reacts only to events for that same asset.
 */
package ixledex.editor.ui.screen.asset.texture;

import app.Bound;
import app.AppContext;
import app.ProjectPanels;
import app.Service;
import app.Strings;
import app.AssetChangeListener;
import app.TextureAsset;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.EditorEventDispatcher;
import ixledex.tool.ui.texeditor.TexturePreview;

import com.ixledex.ui.widget.TabPanel;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

/**
 * Editor showing the options and a preview of a texture asset.
 */
@Service
@WidgetXml("/ixledex/editor/ui/screen/asset/texture/texture-editor.ui.xml")
public class TextureEditor extends TabPanel implements EditorEventDispatcher.UpdateListener {

	@Bound
	private AppContext repository;
	@Bound
	private BonzaiEditor editor;
	@Bound
	private ProjectPanels selection;

	private TextureAsset texture;

	@BindToName("textureeditor-options")
	private TextureOptionsPanel optionsPanel;
	@BindToName("textureeditor-preview")
	private TexturePreview preview;

	public final void init(TextureAsset assetRef) {
		this.texture = assetRef;
		optionsPanel.init(assetRef);
		// A null asset gives the preview a null texture.
		preview.init(repository, assetRef!=null ? assetRef.getTexture() : null);
		editor.getManipulators().addUpdateListener(this);
	}

	public TextureAsset getTextureInRepo() {
		return texture;
	}

	@Override
	public void onTextureUpdate(TextureAsset textureInRepo, TextureAsset material, AssetChangeListener.ChangeType type) {
		// Identity compare; removal clears the inspected texture, a move refreshes the shown id,
		// and other change types are ignored.
		if(textureInRepo == texture) {
			switch (type) {
			case remove:
				selection.inspectTexture((TextureAsset)null, false);
				break;
			case move:
				optionsPanel.updateIdField();
				break;
			default:
				break;
			}
		}
	}

	@BindAutoInit
	public final void widgetAutoInit() {
		bindTo(this);

		setTabTitle(0, Strings.options);
		setTabTitle(1, Strings.preview);
		preview.setShowID(false);
		preview.setShowLoading(true);
	}
}
