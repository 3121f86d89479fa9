/*
 * Shows the inspector for one motion asset: its id, a preview and, for retargeted motions only,
 * one export-settings tab per platform. init rebuilds everything for a new motion or for null.
 * Other motions get no tabs and instead a link that, for a MotionFromStream, opens the options of
 * its parent model. Each tab's Apply begins an undo step on the current history handle and then
 * reloads the motion's assets for that tab's platform. onMotionUpdate keeps the id current after a
 * move and clears the inspector after a removal.
 */
package ixledex.editor.ui.screen.asset.motion;

import app.AppContext;
import app.AssetChangeListener.ChangeType;
import app.BaseMotionAsset;
import app.ExportSettings;
import app.Bound;
import app.Lazy;
import app.ModelAsset2;
import app.MotionBuildOptionsSet;
import app.MotionFromStream;
import app.ProjectPanels;
import app.RetargetedMotionAsset;
import app.Strings;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.EditorEventDispatcher;
import ixledex.editor.EditorText;
import ixledex.editor.gl.versioning.history.SaveGuard;
import ixledex.editor.ui.screen.asset.browser.PreviewItemPanel;
import ixledex.tool.plugin.ui.WidgetLoader;
import ixledex.tool.plugin.ui.widget.ChangeListener2;

import com.ixledex.io.log.Log;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TabPanel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

import java.util.HashMap;

@Lazy
@WidgetXml("/ixledex/editor/ui/screen/asset/motion/motion-options.ui.xml")
public class MotionOptionsPanel extends Panel implements EditorEventDispatcher.UpdateListener, IDestroyable {

	@Bound
	private AppContext context;
	
	@Bound
	private BonzaiEditor editor;
	
	@Bound
	private ProjectPanels projectPanels;
	
	/**
	 * Replaced on each init; the tab callbacks read this field when Apply is pressed.
	 */
	private SaveGuard history;

	private BaseMotionAsset motion;
	private final HashMap<String, MotionBuildPanel> buildPanels = new HashMap<>();
	private PreviewItemPanel<?> preview;
	
	@BindToName("motionoptions-idlabel")
	private Label idLabel;

	@BindToName("motionoptions-id")
	private TextField idField;
	
	@BindToName("motionoptions-platformslabel")
	private Label platformsLabel;
	
	@BindToName("motionoptions-platforms")
	private TabPanel platformsTabs;

	@BindToName("motionoptions-previewlabel")
	private Label previewLabel;
	
	@BindToName("motionoptions-gotomodel")
	private Label gotoModelLabel;
	
	@BindToName("motionoptions-preview")
	private Panel previewPanel;


	public MotionOptionsPanel() {
	}

	public final void init(BaseMotionAsset motion) {
		
		/* Rebuild GUI:
		 */
		history = editor.newHistoryHandle();
		this.motion = motion;
		
		buildPanels.clear();

		// The tab position is remembered across the rebuild but reapplied only in the retargeted
		// branch below.
		final int tabSelectedIndex = platformsTabs.getTabSelectedIndex();
		while (platformsTabs.getNumTabs() > 0) {
			platformsTabs.removeTab(0);
		}
		
		previewPanel.removeAll();
		if (preview != null) {
			editor.destroyLater(preview);
			preview = null;
		}
		
		// Init name panel.
		refreshId();
		
		if (motion != null) {
			
			boolean isRetargeted;
			// Only retargeted motions carry per-platform settings, so other motion types keep the
			// empty tab panel left by the removal loop above.
			if (isRetargeted = motion instanceof RetargetedMotionAsset) {
				
				RetargetedMotionAsset retargetedMotion = (RetargetedMotionAsset)motion;
				
				MotionBuildOptionsSet buildOptionsSet = retargetedMotion.getRetargetSettings();

				int index = 0;
				for (final String platform : editor.getActiveWorld().getAssets().getPlatforms()) {

					MotionBuildPanel buildPanel;
					// Failed loads are skipped without advancing index, which keeps titles aligned
					// with their tabs.
					if ((buildPanel = WidgetLoader.loadWidget(editor, MotionBuildPanel.class, false)) == null) {
						continue;
					}
					// A null entry yields a tab with an unchecked box whose Apply does nothing.
					ExportSettings buildOptions = buildOptionsSet.getOptions(platform);
					
					buildPanel.init(editor, retargetedMotion, buildOptions);
					buildPanel.setCallback(new ChangeListener2() {

						@Override
						public final void beforeChange() {

							history.begin();
						}

						@Override
						public final void afterChange() {
							
							Array<String> platformIds;
							(platformIds = new Array<>()).add(platform);
							// Reloads only this tab's platform: the list holds exactly the one
							// name this tab was titled with.
							retargetedMotion.reloadAssets(platformIds);
						}
					});
					
					platformsTabs.addTab(buildPanel, null);
					platformsTabs.setTabTitle(index++, platform);
					
					buildPanels.put(platform, buildPanel);
				}
				
				platformsTabs.setTabSelected(tabSelectedIndex);
			}
			// For a null motion this block is skipped, so these visibility flags keep the values
			// set by the previous init.
			platformsLabel.setVisible(isRetargeted);
			platformsTabs.setVisible(isRetargeted);
			
			// The model link is shown exactly when there are no platform tabs.
			gotoModelLabel.setVisible(!isRetargeted);
			
			/*
			 * Rebuild preview.
			 */
			try {
				
				String title = motion.getPath();
				
				preview = PreviewItemPanel.create(editor, motion, true, title);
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
		}
		
		// Registers this panel with the editor's manipulators so asset changes reach
		// onMotionUpdate.
		editor.getManipulators().addUpdateListener(this);
	}
	
	private void refreshId() {
		
		if (motion != null) {
			
			// A null motion leaves the field cleared.
			idField.setText(motion.getId());

		} else {
			idField.setText(null);
		}
	}
	
	@Override
	public void destroy(IGLApi glHandle) {

		if (preview != null) {
			preview.destroy(glHandle);
		}
	}
	
	@Override
	public void onMotionUpdate(BaseMotionAsset m, BaseMotionAsset ma1, ChangeType type) {

		// Events for any other motion are ignored; the check compares references.
		if (m != motion) {
			return;
		}
		switch (type) {
		case move:
			refreshId();
			break;
		case remove:
			// The shown motion no longer exists, so the inspector is switched to no motion.
			projectPanels.inspectMotion((BaseMotionAsset)null, false);
			break;
		}
	}

	
	@BindAutoInit
	public final void widgetAutoInit() {
		
		bindTo(this);
		
		idLabel.setTextObject(Strings.name);
		
		platformsLabel.setTextObject(EditorText.optionsPerPlatform);
		previewLabel.setTextObject(Strings.preview);
		
		gotoModelLabel.setTextObject(EditorText.editModelOptions);
		gotoModelLabel.addActionListener(e -> {
			// Only a MotionFromStream has a parent model to open; for any other motion a click
			// does nothing.
			if (!(motion instanceof MotionFromStream)) {
				return;
			}
			ModelAsset2 model = ((MotionFromStream)motion).getParentModel();
			projectPanels.inspectModel(model, true);
		});
	}
}
