/*
 * Shows a texture asset's name, shared texture parameters and one build-options tab per platform
 * of the active world's build settings. init rebuilds everything for a new asset: a fresh history
 * handle, the parameter panel, and a TextureBuildPanel per platform whose callbacks open a history
 * step before a change and rebuild only that platform after it. The parameter panel's listener
 * does the same for shared parameters, and the apply-to-all action pushes these parameters through
 * the editor history.
 */
package ixledex.editor.ui.screen.asset.texture;

import app.AppContext;
import app.Bound;
import app.Service;
import app.Strings;
import app.TextureAsset;
import app.TextureSettingsProvider;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.EditorText;
import ixledex.editor.gl.versioning.history.SaveGuard;
import ixledex.tool.plugin.ui.WidgetLoader;
import ixledex.tool.ui.texeditor.TextureParamPanel;

import com.ixledex.texture.TextureParam;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TabPanel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

import java.util.HashMap;

/** Panel to show general texture options and texture build options for all platforms */
@Service
@WidgetXml("/ixledex/editor/ui/screen/asset/texture/texture-options.ui.xml")
public class TextureOptionsPanel extends Panel {

	@Bound
	private AppContext repository;
	@Bound
	private BonzaiEditor editor;

	/**
	 * Assigned by init; the listeners call begin on it, so edits rely on init having run.
	 */
	private SaveGuard history;
	private TextureAsset texture;

	@BindToName("textureoptions-idlabel")
	private Label idLabel;
	@BindToName("textureoptions-id")
	private TextField idField;
	@BindToName("textureoptions-paramslabel")
	private Label paramsLabel;
	@BindToName("textureoptions-params")
	private TextureParamPanel paramsPanel;
	@BindToName("textureoptions-paramstoall")
	private Label applyToAllLabel;
	@BindToName("textureoptions-paramstoalllabel")
	private Label applyToAllNoteLabel;
	@BindToName("textureoptions-platformslabel")
	private Label platformsLabel;
	@BindToName("textureoptions-platforms")
	private TabPanel platformsTabs;


	/**
	 * Build panels keyed by platform name, refilled by each init.
	 */
	private final HashMap<String, TextureBuildPanel> buildPanels = new HashMap<String, TextureBuildPanel>();


	public final void init(TextureAsset texRef) {
		history = editor.newHistoryHandle();
		this.texture = texRef;
		buildPanels.clear();
		// The selected tab index is kept so the same tab is selected again after the tabs are
		// rebuilt.
		int selIndex = platformsTabs.getTabSelectedIndex();
		while (platformsTabs.getNumTabs() > 0)
			platformsTabs.removeTab(0);

		updateIdField();
		if(texture != null) {
			TextureSettingsProvider meta = texture.getSettings();
			paramsPanel.init(repository, editor.getAssets2(), texture.getTexture(), meta.textureParam);

			String[] platforms = editor.getActiveWorld().getBuildSettings().getPlatformNames();
			int platIndex = 0;
			for(String platform : platforms) {
				TextureBuildPanel platformPanel = WidgetLoader.loadWidget(editor, TextureBuildPanel.class, false);
				// A panel that fails to load is skipped; platIndex advances only with added tabs,
				// so titles match tab positions.
				if(platformPanel != null) {
					platformPanel.init(editor, texture.getTexture(), meta.getSettingsFor(platform));
					platformPanel.setCallback(new TextureParamPanel.TextureParamListener() {
						@Override
						public final boolean handleReload() {
							// The rebuild is filtered to this panel's platform alone.
							Array<String> platformFilter = new Array<String>();
							platformFilter.add(platform);
							texture.update(false, platformFilter);
							return true;
						}

						@Override
						public final void beforeChange() {
							history.begin();
						}
					});
					platformsTabs.addTab(platformPanel, null);
					platformsTabs.setTabTitle(platIndex++, platform);
					buildPanels.put(platform, platformPanel);
				}
			}
			platformsTabs.setTabSelected(selIndex);
		}
		else
			paramsPanel.init(repository, null, null, null);
	}

	/** Updates the {@link #idField} from the texture asset. */
	final void updateIdField() {
		if(texture != null)
			idField.setText(texture.getId());
		else
			idField.setText(null);
	}

	@BindAutoInit
	public final void widgetAutoInit() {
		bindTo(this);

		idLabel.setTextObject(Strings.name);
		platformsLabel.setTextObject(EditorText.optionsPerPlatform);
		paramsLabel.setTextObject(EditorText.textureParams);
		applyToAllLabel.setTextObject(EditorText.textureParamsApplyToAll);
		applyToAllNoteLabel.setTextObject(EditorText.textureParamsApplyToAllNote);

		paramsPanel.setOpenGLParamsOnly();
		paramsPanel.setCallback(new TextureParamPanel.TextureParamListener() {
			@Override
			public final void beforeChange() {
				history.begin();
			}

			@Override
			public final boolean handleReload() {
				// After shared parameter changes the history syncs the texture's mipmap flags.
				editor.getHistory().syncMipmapFlags(texture);
				return true;
			}
		});

		applyToAllLabel.addActionListener(event -> {
			// Reads the current texture's parameters and applies them to the editor's shader
			// assets through the history.
			TextureParam params = texture.getSettings().textureParam;
			editor.getHistory().applyToAll(editor.getShaderAssets(), params);
		});
	}
}
