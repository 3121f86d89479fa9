/*
 * Shows the inspector for one model asset: a renamable name, one build-options tab per platform of
 * the active world's asset repository, a material-editor link and a live preview. init tears all
 * of this down and rebuilds it for a new model or for null. Each tab's callback ties its Apply to
 * the undo history and then to invalidating the model for that tab's platform. Model events reach
 * onModelUpdate, which refreshes the name after a move and clears the inspector after a removal,
 * and destroy releases the preview's GL resources.
 */
package ixledex.editor.ui.screen.asset.model;

import app.AppContext;
import app.AssetChangeListener.ChangeType;
import app.AssetRepository;
import app.Bound;
import app.Lazy;
import app.ModelAsset2;
import app.ModelBuildOptions;
import app.ModelBuildOptionsSet;
import app.ProjectPanels;
import app.Strings;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.EditorEventDispatcher;
import ixledex.editor.EditorText;
import ixledex.editor.gl.versioning.history.SaveGuard;
import ixledex.editor.ui.screen.asset.browser.PreviewItemPanel;
import ixledex.tool.plugin.ui.WidgetLoader;
import ixledex.tool.plugin.ui.widget.ChangeListener2;
import ixledex.tool.ui.widget.NameWidget;

import com.ixledex.io.log.Log;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TabPanel;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

import java.util.HashMap;

@Lazy
@WidgetXml("/ixledex/editor/ui/screen/asset/model/model-options.ui.xml")
public class ModelOptionsPanel extends Panel implements EditorEventDispatcher.UpdateListener, IDestroyable {

	@Bound
	private AppContext context;
	
	@Bound
	BonzaiEditor editor;
	
	@Bound
	ProjectPanels projectPanels;
	
	/**
	 * Replaced on each init; the tab callbacks read this field when Apply is pressed, so they
	 * begin their undo step on the handle current at that moment.
	 */
	private SaveGuard history;

	ModelAsset2 model;
	/**
	 * Maps platform name to its tab panel; emptied and refilled on every init.
	 */
	private final HashMap<String, ModelBuildPanel> buildPanels = new HashMap<>();
	private PreviewItemPanel<?> preview;

	@BindToName("modeloptions-id")
	private NameWidget idName;
	
	@BindToName("modeloptions-platformslabel")
	private Label platformsLabel;
	
	@BindToName("modeloptions-platforms")
	private TabPanel platformsTabs;
	
	@BindToName("modeloptions-editmat")
	private Label editMaterialLabel;

	@BindToName("modeloptions-previewlabel")
	private Label previewLabel;
	
	@BindToName("modeloptions-preview")
	private Panel previewPanel;


	public ModelOptionsPanel() {
	}

	public final void init(ModelAsset2 model) {
		
		/* Rebuild GUI:
		 */
		history = editor.newHistoryHandle();
		this.model = model;

		editMaterialLabel.setEnabled(model != null);
		
		buildPanels.clear();

		// The selected tab position is saved before the tabs are removed and reapplied after
		// rebuilding, so moving between models keeps the same tab position.
		final int tabSelectedIndex = platformsTabs.getTabSelectedIndex();
		while (platformsTabs.getNumTabs() > 0) {
			platformsTabs.removeTab(0);
		}
		
		previewPanel.removeAll();
		if (preview != null) {
			// The old preview is handed to the editor for deferred destruction rather than
			// destroyed here, and the field is cleared so destroy will not touch it.
			editor.destroyLater(preview);
			preview = null;
		}
		
		// Init name panel.
		idName.initName();
		
		if (model != null) {

			/*
			 * Rebuild widget.
			 */
			AssetRepository assets = editor.getActiveWorld().getAssets();
			
			ModelBuildOptionsSet buildOptionsSet = model.getConfig();

			int index = 0;
			for (final String platform : assets.getPlatforms()) {

				ModelBuildPanel buildPanel;
				// A platform whose panel fails to load is skipped; index advances only for added
				// tabs, so each title lands on its own tab.
				if ((buildPanel = WidgetLoader.loadWidget(editor, ModelBuildPanel.class, false)) == null) {
					continue;
				}
				// If this is null the tab shows an unchecked box whose Apply does nothing.
				ModelBuildOptions buildOptions = buildOptionsSet.getOptions(platform);
				
				buildPanel.init(editor, model, buildOptions);
				buildPanel.setCallback(new ChangeListener2() {

					@Override
					public final void beforeChange() {

						history.begin();
					}

					@Override
					public final void afterChange() {

						Array<String> platforms;
						(platforms = new Array<>()).add(platform);
						// Only this tab's platform goes into the list, so the model is invalidated
						// for that one platform.
						ModelOptionsPanel.this.model.invalidate(platforms, false);
					}
				});
				
				platformsTabs.addTab(buildPanel, null);
				platformsTabs.setTabTitle(index++, platform);
				
				buildPanels.put(platform, buildPanel);
			}
			
			platformsTabs.setTabSelected(tabSelectedIndex);
			
			/*
			 * Rebuild preview.
			 */
			try {
				
				String title = model.getPath();
				preview = PreviewItemPanel.create(editor, model, true, title);
				preview.setInsets(0,0,0,0);
				preview.setSelected(true);
				preview.hideTitle(true);
				Constraint constraint = preview.getConstraint();
				constraint.fillWidth = true;
				constraint.fillHeight = true;
				constraint.weightX = 1;
				constraint.weightY = 1;
				
				previewPanel.add(preview);

			} catch (Throwable e) {
				
				Log.printStack(e);
			}

			// Update preview label.
			String lastPlatform = assets.getPlatform();
			// The label names the repository's current platform, not the selected tab.
			previewLabel.setTextObject(EditorText.previewPlatformx.format(lastPlatform));
			
		} else {
			previewLabel.setTextObject(Strings.preview);
		}
		
		// Registers this panel with the editor's manipulators so asset changes reach
		// onModelUpdate.
		editor.getManipulators().addUpdateListener(this);
	}
	
	private void refreshName() {

		idName.initName();
	}
	
	@Override
	public void destroy(IGLApi glHandle) {

		if (preview != null) {
			preview.destroy(glHandle);
		}
	}
	
	@Override
	public void onModelUpdate(ModelAsset2 m, ModelAsset2 ma1, ChangeType type) {

		// Events for any other model are ignored; the check compares references.
		if (m != model) {
			return;
		}
		switch (type) {
		case move:
			refreshName();
			break;
		case remove:
			// The shown model no longer exists, so the inspector is switched to no model.
			projectPanels.inspectModel((ModelAsset2)null, false);
			break;
		}
	}

	
	@BindAutoInit
	public final void widgetAutoInit() {
		
		bindTo(this);
		
		platformsLabel.setTextObject(EditorText.optionsPerPlatform);
		previewLabel.setTextObject(Strings.preview);
		
		editMaterialLabel.setTextObject(EditorText.editMaterial);
		editMaterialLabel.addActionListener((e) -> {
			projectPanels.openMaterialEditor(model);
		});
		
		// The renamer reads this panel's model field on every call, so it follows whatever model
		// init last set.
		idName.setRenamer(new ModelOptionsRenamer(this));
	}
}
