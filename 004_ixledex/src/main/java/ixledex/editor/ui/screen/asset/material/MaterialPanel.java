/*
 * Inspects one material asset: its name, one MaterialBuildPanel tab per platform of the active
 * world, and a preview for the selected tab's platform. init rebuilds the tabs and takes a new
 * history handle. Each tab's callback begins that SaveGuard before an edit and reloads only that
 * tab's platform after it. Changing the selected tab rebuilds the preview. Material update events
 * rename the view on a move or clear the inspector on removal of this asset.
 */
package ixledex.editor.ui.screen.asset.material;

import app.AppContext;
import app.Bound;
import app.Lazy;
import app.MaterialPlatformAsset;
import app.AssetChangeListener.ChangeType;
import app.PlatformMaterials;
import app.ProjectPanels;
import app.Strings;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.EditorEventDispatcher.UpdateListener;
import ixledex.editor.EditorText;
import ixledex.editor.gl.versioning.history.SaveGuard;
import ixledex.editor.ui.screen.asset.NewAssetPanel;
import ixledex.editor.ui.screen.asset.browser.PreviewItemPanel;
import ixledex.tool.plugin.ui.WidgetLoader;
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

@Lazy
@WidgetXml("/ixledex/editor/ui/screen/asset/material/material-editor.ui.xml")
public class MaterialPanel extends Panel implements UpdateListener, IDestroyable
{
	@Bound private AppContext		appContext;
	@Bound private BonzaiEditor	editor;
	@Bound private	ProjectPanels projectPanels;
	
	private SaveGuard							saveGuard;
	private MaterialPlatformAsset	materialAsset;
	
	@BindToName("material-id")
	private NameWidget						nameWidget;
	@BindToName("material-platformslabel")
	private Label									optionsLabel;
	@BindToName("material-platforms")
	private TabPanel							platformTabs;
	@BindToName("material-previewlabel")
	private Label									previewLabel;
	@BindToName("material-preview")
	private Panel									previewPanel;
	private PreviewItemPanel<?>		preview;
	
	public final void init(MaterialPlatformAsset materialAsset)
	{
		// Each init starts a new history handle, which the tab callbacks below use for every later
		// edit.
		this.saveGuard 		= this.editor.newHistoryHandle();
		this.materialAsset	= materialAsset;
		
		{
			// Remembered so the same tab index is reselected after the tabs are rebuilt.
			int tab = this.platformTabs.getTabSelectedIndex();
			// Removing index 0 until none are left empties the tabs. destroyLater defers each
			// panel's release.
			while (this.platformTabs.getNumTabs() > 0)
			{
				MaterialBuildPanel panel = (MaterialBuildPanel)this.platformTabs.removeTab(0);
				this.editor.destroyLater(panel);
			}
			
			this.clearPreview();
			this.nameWidget.initName();
			
			if (this.materialAsset != null)
			{
				PlatformMaterials			platform 		= this.materialAsset.getPlatform();
				int 									n 					= 0;
				final String[]				names				= this.editor.getActiveWorld().getPlatformNames();
				
				for (final String platformName : names)
				{
					// If loading fails the platform gets no tab and n is not incremented, so
					// titles stay aligned with tab indices.
					MaterialBuildPanel panel = WidgetLoader.loadWidget(this.editor, MaterialBuildPanel.class, false);
					if (panel != null)
					{
						// getEntry supplies that platform's map. A null entry makes the tab hide
						// both its copy and edit sections.
						panel.init(materialAsset, platformName, platform.getEntry(platformName));
						panel.setCallback(new ixledex.tool.plugin.ui.widget.ChangeListener2()
						{
							@Override
							public final void beforeChange()
							{
								MaterialPanel.this.saveGuard.begin();
							}
							
							@Override
							public final void afterChange()
							{
								// Only the platform of this tab is reloaded after an applied edit.
								Array<String> display = new Array<String>();
								display.add(platformName);
								MaterialPanel.this.materialAsset.reloadMaterials(display);
							}
						});
						
						this.platformTabs.addTab(panel, null);
						this.platformTabs.setTabTitle(n++, platformName);
					}
				}
				
				// Restores the index remembered above.
				this.platformTabs.setTabSelected(tab);
			}
		}
		
		this.editor.getManipulators().addUpdateListener(this);
	}
	
	private void clearPreview()
	{
		// The field is cleared before the old item is handed to destroyLater.
		PreviewItemPanel<?> item = this.preview;
		
		this.preview = null;
		this.previewPanel.removeAll();
		
		if (item != null)
			this.editor.destroyLater(item);
		
		this.previewLabel.setTextObject(Strings.preview);
	}
	
	private void updatePreview()
	{
		this.clearPreview();

		// Null when there are no tabs, for example when no asset is set or every load failed.
		MaterialBuildPanel 	map  			= (MaterialBuildPanel)this.platformTabs.getTabSelected();
		
		if (this.materialAsset != null && map != null)
		{
			String platform = map.getPlatform();
			
			// A failure while building the preview is logged and swallowed. The label below is
			// still set for the platform.
			try
			{
				this.preview = PreviewItemPanel.create(this.editor, this.materialAsset, platform, true, this.materialAsset.getFilePath(), true);
				this.preview.setInsets(0, 0, 0, 0);
				this.preview.setSelected(true);
				this.preview.hideTitle(true);
				
				Constraint c = this.preview.getConstraint();
				c.fillWidth		= true;
				c.fillHeight	= true;
				c.weightX			= 1.0f;
				c.weightY			= 1.0f;
				
				this.previewPanel.add(this.preview);
			}
			catch (Throwable t)
			{
				Log.printStack(t);
			}
			
			this.previewLabel.setTextObject(EditorText.previewPlatformx.format(platform));
		}
	}
	
	private void refreshName()
	{
		this.nameWidget.initName();
	}
	
	// --------------------------------------------------------------------------
	
	@Override
	public void destroy(IGLApi api)
	{
		if (this.preview != null)
			this.preview.destroy(api);
		
		// Tabs are not removed here, only queued for destruction.
		for (int i=0; i < this.platformTabs.getNumTabs(); i++)
		{
			MaterialBuildPanel panel = (MaterialBuildPanel)this.platformTabs.getTab(i);
			this.editor.destroyLater(panel);
		}
	}
	
	// --------------------------------------------------------------------------
	
	@Override
	public void onMaterialUpdate(MaterialPlatformAsset update, MaterialPlatformAsset originalUpdate, ChangeType updateType)
	{
		// Events for other assets are ignored.
		if (update == this.materialAsset)
		{
			switch (updateType)
			{
				case move:
					this.refreshName();
					break;
					
				case remove:
					// Passing null closes this inspector because its asset no longer exists.
					this.projectPanels.inspectMaterial((MaterialPlatformAsset)null, false);
					break;
					
				default:
					break;
			}
		}
	}
	
	// --------------------------------------------------------------------------
	
	@BindAutoInit
	public final void widgetAutoInit()
	{
		this.bindTo(this);
		
		this.optionsLabel.setTextObject(EditorText.optionsPerPlatform);
		
		// Every tab switch rebuilds the preview for the newly selected platform.
		this.platformTabs.addChangeListener(ev -> this.updatePreview()); 
		
		this.nameWidget.setRenamer(new NameWidget.Renamer()
		{
			@Override
			public final String getName()
			{
				// With no asset the name is null.
				return (MaterialPanel.this.materialAsset!= null) ? MaterialPanel.this.materialAsset.getName() : null;
			}

			@Override
			public final String getPrefix()
			{
				return null;
			}

			@Override
			public final boolean isNameAvailable(String name)
			{
				// Name validity is delegated to the same check NewAssetPanel uses.
				return NewAssetPanel.isMaterialNameValid(MaterialPanel.this.editor, name);
			}

			@Override
			public final void rename(String name)
			{
				// Renaming goes through editor history, and the resulting move event calls
				// refreshName.
				MaterialPanel.this.editor.getHistory().renameMaterial(MaterialPanel.this.materialAsset, name);
			}
		});
	}
}
