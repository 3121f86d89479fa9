/*
 * Opens the shared texture import panel in the HUD for a caller's callback and optional stream.
 */
package ixledex.editor.ui.screen.asset.texture;

import app.AppContext;
import app.DefaultLoadable;
import app.Subscribes;
import app.ValidCallback;

import ixledex.editor.BonzaiEditor;
import ixledex.tool.plugin.ui.WidgetLoader;

import com.ixledex.io.Stream;

/** Opens the import panel to import a texture. */
public final class TextureImportController {

	private final AppContext repository;
	private final BonzaiEditor editor;

	private TextureImportPanel importPanel;

	@Subscribes(eventType = DefaultLoadable.class)
	public final void initPanel() {
		importPanel = WidgetLoader.loadWidget(editor, TextureImportPanel.class, true);
	}

	public final void open(ValidCallback<ImportRequest> callback, Stream stream) {
		importPanel.setTarget(callback, stream);
		repository.getHud().showContent(importPanel);
	}

	private TextureImportController(AppContext repo, BonzaiEditor state) {
		this.repository = repo;
		this.editor = state;
	}
}
