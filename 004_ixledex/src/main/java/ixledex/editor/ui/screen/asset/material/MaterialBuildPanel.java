/*
 * Edits one platform's entry of a material asset. The entry either copies another platform or sets
 * its own graph, transparency mode and texture map list. init loads the stored MaterialMap into
 * the widgets, and each widget listener calls updateButtonState, which compares the widgets with
 * the stored map to enable or disable Apply and Revert. apply writes the widget values back into
 * the map between the listener's beforeChange and afterChange calls. Revert runs init again with
 * the same arguments, so the widgets reload from the map.
 */
package ixledex.editor.ui.screen.asset.material;

import app.AppContext;
import app.Bound;
import app.Lazy;
import app.MaterialAsset2;
import app.MaterialMap;
import app.MaterialPlatformAsset;
import app.PlatformMaterials;
import app.ProjectPanels;
import app.Strings;
import app.ValidCallback;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.EditorText;
import ixledex.tool.plugin.ui.widget.ChangeListener2;
import ixledex.tool.ui.mateditor.MapListPanel;

import com.ixledex.material.MapList;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.texture.TextureID.AlphaMode;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

import java.util.Objects;

@Lazy
@WidgetXml("/ixledex/editor/ui/screen/asset/material/material-build-options.ui.xml")
public class MaterialBuildPanel extends Panel implements IDestroyable
{
	@Bound private AppContext			context;
	@Bound private BonzaiEditor		editor;
	@Bound private ProjectPanels	projectPanels;
	
	private String 							platform;
	private MaterialMap					materialMap;
	private MaterialPlatformAsset	materialAsset;
	/**
	 * Owned by this panel for its whole life and edited through mapsPanel. It is compared with
	 * materialMap.maps to detect changes and pushed into them on apply.
	 */
	private final MapList				mapList	= new MapList();
	private ChangeListener2 		changeListener;
	
	@BindToName("materialbuild-copypanel")
	private Panel							copyPanel;
	@BindToName("materialbuild-editpanel")
	private Panel							editPanel;
	@BindToName("materialbuild-copy")
	private CheckBox 					copyCheckBox;
	@BindToName("materialbuild-platformslabel")
	private Label							platformsLabel;
	@BindToName("materialbuild-platforms")
	private ComboBox<String>	platformsCombo;
	@BindToName("materialbuild-graphslabel")
	private Label							graphsLabel;
	@BindToName("materialbuild-graphs")
	private ComboBox<String>	graphsCombo;
	@BindToName("materialbuild-graphselect")
	private Label							graphSelectLabel;
	@BindToName("materialbuild-mapslabel")
	private Label							mapsLabel;
	@BindToName("materialbuild-maps")
	private MapListPanel 			mapsPanel;
	@BindToName("materialbuild-alphalabel")
	private Label							alphaLabel;
	@BindToName("materialbuild-alpha")
	private ComboBox<AlphaMode>	alphaCombo;
	@BindToName("materialbuild-apply")
	private Label							applyLabel;
	@BindToName("materialbuild-revert")
	private Label							revertLabel;
	
	/**
	 * When materialMap is non-null it must be the exact object stored for platform in
	 * materialAsset, otherwise this throws IllegalArgumentException. A null map hides both
	 * sections and clears every widget.
	 */
	public final void init(MaterialPlatformAsset materialAsset, String platform, MaterialMap materialMap)
	{
		this.materialAsset	= materialAsset;
		this.platform				= platform;
		this.materialMap  	= materialMap;
		
		// Cleared first so a revert or a null map leaves no entries from an earlier call.
		mapList.clear();
		this.mapsPanel.setCallback(this.editor.getHistory().getTextureListener());
		
		// Filled before graphsCombo is selected below, so the stored graph name is already an
		// element.
		this.refreshGraphs();
		
		if (this.materialMap != null)
		{
			PlatformMaterials t = materialAsset.getPlatform();
			
			// Identity comparison, so an equal but different MaterialMap instance is also
			// rejected.
			if (t.entries.get(platform) != this.materialMap)
				throw new IllegalArgumentException();
			
			// Source platforms offered for copying are all other keys. For example, keys a, b, c
			// with platform b give a, c in keySet order.
			Array<String> array = new Array<String>();
			for (String key : t.entries.keySet())
				if (!key.equals(platform))
					array.add(key);
			
			this.mapList.set(this.materialMap.maps);
			this.copyCheckBox.setSelected(this.materialMap.copyOfPlatform != null);
			this.platformsCombo.setElements(array);
			this.platformsCombo.setSelectedElement(this.materialMap.copyOfPlatform);
			this.graphsCombo.setSelectedElement(this.materialMap.materialGraph);
			this.mapsPanel.init(this.context, this.mapList, this.editor.getAssets2());
			this.alphaCombo.setSelectedElement(this.materialMap.alphaMode);
			this.updateVisibility();
		}
		else
		{
			this.copyPanel.setVisible(false);
			this.editPanel.setVisible(false);
			this.copyCheckBox.setSelected(false);
			this.platformsCombo.setElements((String[])null);
			this.platformsCombo.setSelectedElement(null);
			this.graphsCombo.setSelectedElement(null);
			this.mapsPanel.init(this.context, null, null);
			this.alphaCombo.setSelectedElement(null);
		}
		
		// Widgets now match the stored map, so there is nothing to apply or revert.
		this.applyLabel.setEnabled(false);
		this.revertLabel.setEnabled(false);
	}
	
	public void setCallback(ChangeListener2 callback)
	{
		this.changeListener = callback;
	}
	
	public final String getPlatform()
	{
		return this.platform;
	}
	
	// --------------------------------------------------------------------------
	
	private void updateButtonState()
	{
		// Stays false when there is no map, which keeps both buttons disabled.
		boolean changed = false;
		
		if (this.materialMap != null)
		{
			String			col2 = this.platformsCombo.getSelectedElement();
			String			col1 = this.graphsCombo.getSelectedElement();
			AlphaMode		a0	 = this.alphaCombo.getSelectedElement();
			MapList 		maps = this.mapList;
			
			// In copy mode only the chosen source platform counts. In edit mode a map that is
			// still a copy always counts as changed. For example, copyOfPlatform "a" with the box
			// cleared enables the buttons even if graph, alpha and maps are equal.
			if (this.copyCheckBox.isSelected())
				changed = !Objects.equals(this.materialMap.copyOfPlatform, col2);
			else
				changed =
					(this.materialMap.copyOfPlatform != null) ||
					!Objects.equals(this.materialMap.materialGraph, col1) ||
					(this.materialMap.alphaMode != a0) ||
					!this.materialMap.maps.equals(maps);
		}
		
		this.applyLabel.setEnabled(changed);
		this.revertLabel.setEnabled(changed);
	}
	
	/**
	 * beforeChange runs before any field is touched and afterChange after all of them, so the
	 * listener sees the complete edit.
	 */
	private void apply()
	{
		if (this.materialMap == null)
			return;
		
		if (this.changeListener != null)
			this.changeListener.beforeChange();
		
		String 			col2 	= this.platformsCombo.getSelectedElement();
		String 			col1 	= this.graphsCombo.getSelectedElement();
		AlphaMode 	a0	   	= this.alphaCombo.getSelectedElement();
		MapList 		maps 	= this.mapList;
		
		// Copy mode resets the graph to null, alpha to No and empties the maps, so a copied entry
		// holds no settings of its own.
		if (this.copyCheckBox.isSelected())
		{
			this.materialMap.copyOfPlatform = col2;
			this.materialMap.materialGraph 		= null;
			this.materialMap.alphaMode 		= AlphaMode.No;
			this.materialMap.maps.clear();
		}
		else
		{
			this.materialMap.copyOfPlatform = null;
			this.materialMap.materialGraph 		= col1;
			this.materialMap.alphaMode 		= a0;
			// Replaces the stored maps with the working list edited in mapsPanel.
			this.materialMap.maps.set(maps);
		}

		if (this.changeListener != null)
			this.changeListener.afterChange();
		
		// The stored map now matches the widgets.
		this.applyLabel.setEnabled(false);
		this.revertLabel.setEnabled(false);
	}
	
	// --------------------------------------------------------------------------
	
	private void updateVisibility()
	{
		boolean copy = this.copyCheckBox.isSelected();
		
		this.copyPanel.setVisible(copy);
		this.editPanel.setVisible(!copy);
	}
	
	private void refreshGraphs()
	{
		Array<String> array = new Array<String>();
		// The leading null element lets "no graph" be selected, which matches init selecting null.
		array.add(null);
		
		// Graph names are listed only when an asset is set. Otherwise the combo holds just the
		// null element.
		if (this.materialAsset != null)
			for (MaterialAsset2 g : this.editor.getMaterials())
				array.add(g.getName());
		
		this.graphsCombo.setElements(array);
	}
	
	// --------------------------------------------------------------------------
	
	@Override
	public void destroy(IGLApi api)
	{
		this.mapList.clear();
	}
	
	// --------------------------------------------------------------------------
	
	@BindAutoInit
	public final void widgetAutoInit()
	{
		// Runs after the widget XML is loaded, so the @BindToName fields are filled before they
		// are used below.
		this.bindTo(this);
		
		this.copyCheckBox.setTextObject(EditorText.copyPlatform);
		this.platformsLabel.setTextObject(EditorText.platforms);
		this.graphsLabel.setTextObject(Strings.materialGraph);
		this.mapsLabel.setTextObject(Strings.maps);
		this.alphaLabel.setTextObject(Strings.transparency);
		this.applyLabel.setTextObject(Strings.apply);
		this.revertLabel.setTextObject(Strings.revert);
		
		this.alphaCombo.setElements(AlphaMode.values());
		
		// Toggling the box swaps the visible section first, then recomputes the buttons against
		// the new mode.
		this.copyCheckBox.addChangeListener(ev	->
		{
			if (this.copyCheckBox.isValueAdjusting())
			{
				this.updateVisibility();
				this.updateButtonState();
			}
		});
		
		this.platformsCombo.addChangeListener(ev ->
		{
			if (this.platformsCombo.isValueAdjusting())
				this.updateButtonState();
		});
		
		this.graphsCombo.addChangeListener(ev ->
		{
			if (this.graphsCombo.isValueAdjusting())
				this.updateButtonState();
		});
		
		this.graphSelectLabel.addActionListener(ev ->
		{
			// The chooser reports the picked graph through onValid, which selects it in
			// graphsCombo by name. That fires the combo's own listener path.
			this.projectPanels.chooseMaterialGraph(new ValidCallback()
			{
				private void selectGraph(MaterialAsset2 g)
				{
					MaterialBuildPanel.this.graphsCombo.setSelectedElement(g.getName());;
				}

				@Override
				public final void onValid(Object o)
				{
					MaterialAsset2 g = (MaterialAsset2)o;
					MaterialBuildPanel.this.graphsCombo.setSelectedElement(g.getName());;
				}
			});
		});
		
		// Unlike the combos, map edits are not filtered by isValueAdjusting, so every change
		// recomputes the buttons.
		this.mapsPanel.addChangeListener(ev -> 
		{
			this.updateButtonState();
		});
		
		this.alphaCombo.addChangeListener(ev ->
		{
			if (this.alphaCombo.isValueAdjusting())
				this.updateButtonState();
		});
		
		this.applyLabel.addActionListener(ev ->
		{
			this.apply();
		});
		
		this.revertLabel.addActionListener(ev ->
		{
			// Reloads the widgets from the unchanged materialMap, discarding any unapplied edits.
			this.init(this.materialAsset, this.platform, this.materialMap);
		});
	}
}
