/*
 * Edits the texture maps of a MapList: the user picks a map type, creates a map of that type if
 * none exists, assigns a texture and sets its tiling and offsets. widgetAutoInit binds the XML
 * widgets and registers their listeners, and init later supplies the context, map list and asset
 * manager. Every edit finds its target through getSelectedMap, which looks the map up again from
 * the selected type on each call, so no map reference is kept between calls. Each edit is wrapped
 * in notifyBeforeChange and notifyAfterChange to the ChangeListener2 listeners, and texture
 * changes are also reported to the MapListCallback.
 */
package ixledex.tool.ui.mateditor;

import app.AppContext;
import app.Strings;
import app.Translatable;
import app.ValidCallback;

import ixledex.tool.plugin.ui.widget.ChangeListener2;
import ixledex.tool.ui.texeditor.TexturePreview;

import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.ActionListener;
import com.ixledex.io.event.ChangeEvent;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.material.Map;
import com.ixledex.material.Map.MapType;
import com.ixledex.material.MapList;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.texture.Texture;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Slider;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

@WidgetXml("/ixledex/tool/ui/mateditor/mat-maplist.ui.xml")
public class MapListPanel extends Panel
{
	/**
	 * Passed to the texture preview and used to start the load-texture action of the "..." label.
	 */
	private AppContext tool;

	private MapList mapList;
	private AssetManager assetManager;
	/**
	 * Set through setCallback; it must be set before init, because init enables the texture-open
	 * label only when a callback exists.
	 */
	private MapListPanel.MapListCallback callback;
	
	/**
	 * First entry of the texture box, standing for "no texture"; setMapTexture turns it into a
	 * null texture name.
	 */
	private static final Translatable noTexture = Strings.noTexture;
	
	/**
	 * Told before and after each edit of a map's texture, tiling or offset.
	 */
	private final Array<ChangeListener2> changeEventListeners = new Array<ChangeListener2>(); 
	
	@BindToName("matmaps-maplabel")
	private Label mapLabel;
	@BindToName("matmaps-map")
	private ComboBox<MapType> mapTypeBox;
	
	@BindToName("matmaps-createmap")
	private Label createMapLabel;
	
	@BindToName("matmaps-texturelabel")
	private Label textureLabel;
	@BindToName("matmaps-texture")
	ComboBox<Object> textureBox;
	@BindToName("matmaps-textureopen")
	private Label textureOpenLabel;
	
	@BindToName("matmaps-utilelabel")
	private Label uTileLabel;
	@BindToName("matmaps-utile")
	private TextField uTileField;
	@BindToName("matmaps-vtilelabel")
	private Label vTileLabel;
	@BindToName("matmaps-vtile")
	private TextField vTileField;
	
	@BindToName("matmaps-uoffsetlabel")
	private Label uOffsetLabel;
	@BindToName("matmaps-uoffset")
	private Slider uOffsetSlider;
	@BindToName("matmaps-voffsetlabel")
	private Label vOffsetLabel;
	@BindToName("matmaps-voffset")
	private Slider vOffsetSlider;
	
	@BindToName("matmaps-preview")
	private TexturePreview preview;

	
	public MapListPanel ()
	{
	}

	
	/**
	 * If any argument is null, the editing widgets are disabled.
	 */
	public final void init (AppContext tool, MapList mapList, AssetManager assetManager)
	{
		this.tool = tool;
		this.mapList = mapList;
		this.assetManager = assetManager;
		
		boolean enabled = tool != null && mapList != null && assetManager != null;

		mapTypeBox.setEnabled(enabled);
		createMapLabel.setEnabled(enabled);
		textureOpenLabel.setEnabled(enabled && assetManager != null && callback != null);
		textureBox.setEnabled(enabled);
		uTileField.setEnabled(enabled);
		vTileField.setEnabled(enabled);
		uOffsetSlider.setEnabled(enabled);
		vOffsetSlider.setEnabled(enabled);
		
		// The texture list is rebuilt from the new asset manager first, so the widgets can select
		// the map's texture name from it.
		onUpdateTexture();
		// updateForMapType calls mapList.get directly, so it runs only when a map list is present.
		if (enabled)
			updateForMapType(mapTypeBox.getSelectedElement());
		updatePreview();
	}
	
	public final void setCallback (MapListPanel.MapListCallback callback)
	{
		this.callback = callback;
	}
	
	/**
	 * Enables/disables the texture controls
	 * @param enabled
	 */
	private void setTextureControlsEnabled(boolean enabled)
	{
		textureBox.setEnabled(enabled);
		textureOpenLabel.setEnabled(enabled);
		uTileField.setEnabled(enabled);
		vTileField.setEnabled(enabled);
		uOffsetSlider.setEnabled(enabled);
		vOffsetSlider.setEnabled(enabled);
	}
	
	/**
	 * Hides the tiling and offset controls and shrinks the preview.
	 */
	public final void setMinimized(boolean minimized)
	{
		uTileField.setVisible(!minimized);
		uTileLabel.setVisible(!minimized);
		vTileField.setVisible(!minimized);
		vTileLabel.setVisible(!minimized);
		
		uOffsetSlider.setVisible(!minimized);
		uOffsetLabel.setVisible(!minimized);
		vOffsetSlider.setVisible(!minimized);
		vOffsetLabel.setVisible(!minimized);
		
		preview.setSmall(minimized);
		preview.setShowAlpha(!minimized);
		preview.setShowSize(!minimized);
	}
	
	
	/**
	 * Rebuilds the texture box as noTexture followed by the sorted names, e.g. textures "wood" and
	 * "brick" give [noTexture, "brick", "wood"]. With no asset manager only noTexture remains. It
	 * then reselects the current map's texture, so it can be called again whenever textures are
	 * added.
	 */
	public final void onUpdateTexture ()
	{
		Array<String> fileTextures = new Array<String>();
		if (assetManager != null)
		{
			for (Texture texture : assetManager.textures.textureIterable())
				fileTextures.add(texture.name);
		}
		Collections.sort(fileTextures);
		
		Array<Object> textures = new Array<Object>();
		textures.add(noTexture);
		textures.addAll((Collection<String>)fileTextures);
		
		textureBox.setElements(textures);
		Map map = getSelectedMap();
		if (map != null && map.getTextureName() != null)
			textureBox.setSelectedElement(map.getTextureName());
		else
			textureBox.setSelectedElement(noTexture);
	}

	
	/**
	 * Returns null when no type is selected or no map list is set; otherwise it returns whatever
	 * the list holds for that type.
	 */
	private Map getSelectedMap ()
	{
		MapType mapType = mapTypeBox.getSelectedElement();
		if (mapType != null && mapList != null)
			return mapList.get(mapType);
		else
			return null;
	}


	/**
	 * Updates the texture, tiling and offset widgets for the given map type
	 */
	private void updateForMapType (MapType mapType)
	{
		// A null type leads to the reset branch below.
		Map mapObj = (mapType == null) ? null : mapList.get(mapType); // map of the selected type

		// Show/Enable create map button only if there is no map object of selected type
		createMapLabel.setVisible(mapObj == null);
		
		boolean enabled = false;

		if (mapObj != null)
		{
			if (mapObj.getTextureName() != null)
				textureBox.setSelectedElement(mapObj.getTextureName());
			else
				textureBox.setSelectedElement(noTexture);

			uTileField.setText(Float.toString(mapObj.uTile));
			vTileField.setText(Float.toString(mapObj.vTile));
			// Offsets are shown modulo 1, e.g. a stored uOffset of 1.25 puts the slider at 0.25.
			uOffsetSlider.setPercent(mapObj.uOffset % 1f);
			vOffsetSlider.setPercent(mapObj.vOffset % 1f);

			enabled = true;
		}
		else
		{
			// reset the widgets if there is no map of this type
			textureBox.setSelectedElement(noTexture);
			// The fields show 0 for a missing map, but setTextureControlsEnabled(false) below
			// keeps them from being edited.
			uTileField.setText(Float.toString(0f));
			vTileField.setText(Float.toString(0f));
			uOffsetSlider.setPercent(0f);
			vOffsetSlider.setPercent(0f);
		}
		
		// Change enabled texture property widgets
		setTextureControlsEnabled(enabled);
		
		// Update texture preview
		updatePreview();
	}

	
	/**
	 * The preview is given the map's texture, or null, and is shown only when the map has a
	 * texture name.
	 */
	private void updatePreview()
	{
		Map map = getSelectedMap();
		preview.init(tool, (map == null) ? null : map.getTexture());
		preview.setVisible(map != null && map.getTextureName() != null);
	}
	
	
	/**
	 * Runs after the XML widgets are bound. Each listener below reads the current selection when
	 * it fires, so a later init or a type change redirects it without registering it again.
	 */
	@BindAutoInit
	public final void widgetAutoInit ()
	{
		bindTo(this);
		mapLabel.setTextObject(Strings.map);
		createMapLabel.setTextObject(Strings.createMap);
		
		uTileLabel.setTextObject(Strings.uTile);
		vTileLabel.setTextObject(Strings.vTile);
		uOffsetLabel.setTextObject(Strings.uOffset);
		vOffsetLabel.setTextObject(Strings.vOffset);
		
		textureLabel.setTextObject(Strings.texture);

		textureOpenLabel.setText("...");
		
		preview.setSmall(true);

		
		mapTypeBox.setElements(MapType.values());
		mapTypeBox.addChangeListener(new ChangeListener()
		{
			public void valueChanged (ChangeEvent event)
			{
				updateForMapType(mapTypeBox.getSelectedElement());
				
			}
		});
		

		createMapLabel.addActionListener(new ActionListener()
		{
			public void actionPerformed (ActionEvent event)
			{
				// The create label is visible only when the selected type has no map, so this adds
				// an empty map of that type. updateForMapType then hides the label and enables the
				// texture controls.
				MapType mapType = mapTypeBox.getSelectedElement();
				// create empty map only
				Map newMap = new Map(mapType);
				mapList.put(newMap);
				updateForMapType(mapType);
			}
		});


		textureBox.setNumVisiblePopupElements(6);
		textureBox.addChangeListener(new ChangeListener()
		{
			public void valueChanged (ChangeEvent event)
			{
				// Only changes the box reports as value-adjusting are written to the map. A
				// non-String selection, which is noTexture, becomes null and clears the texture.
				if (textureBox.isValueAdjusting() == false)
					return;
				
				Object sel = textureBox.getSelectedElement();
				setMapTexture(sel instanceof String ? (String)sel : null);
			}
		});

				
		textureOpenLabel.addActionListener(new ActionListener()
		{
			public void actionPerformed (ActionEvent event)
			{
				// let the user pick a texture (ValidCallback)
				tool.getActions().loadTexture(new ValidCallback()
				{
					private void applyTexture(Texture texture)
					{
						// refresh the texture list so the new texture can be selected
						onUpdateTexture();
						String name = texture.name;
						textureBox.setSelectedElement(name);
						
						setMapTexture(name);
						
						// The loaded object supplies only its name; the map gets its texture by
						// name through setMapTexture before this object is released.
						texture.release();
					};
					
					
					@Override
					public final void onValid (Object loaded)
					{
						applyTexture((Texture)loaded);
					}
				}, assetManager);
			}
		});
		
			
		uTileField.addChangeListener(new ChangeListener()
		{
			public void valueChanged (ChangeEvent event)
			{
				Map map = getSelectedMap();
				if (map == null)
					return;
				
				// The map's current value is passed in, so when the field yields that value
				// nothing is recorded.
				float uTile = uTileField.getTextAsFloatOrSet(map.uTile);
				if (uTile != map.uTile)
				{
					// The order is: before-listeners, write to the map, fireChange to the panel's
					// ChangeListeners, then after-listeners.
					notifyBeforeChange();
					map.uTile = uTile;
					fireChange();
					notifyAfterChange();
				}
			}
		});

		vTileField.addChangeListener(new ChangeListener()
		{
			public void valueChanged (ChangeEvent event)
			{
				Map map = getSelectedMap();
				if (map == null)
					return;
				
				float vTile = vTileField.getTextAsFloatOrSet(map.vTile);
				if (vTile != map.vTile)
				{
					notifyBeforeChange();
					map.vTile = vTile;
					fireChange();
					notifyAfterChange();
				}
			}
		});


		uOffsetSlider.addChangeListener(new ChangeListener()
		{
			public void valueChanged (ChangeEvent event)
			{
				Map map = getSelectedMap();
				if (map == null)
					return;
				
				// The slider percent is stored directly as the offset.
				float uOffset = uOffsetSlider.getPercent();
				if (uOffset != map.uOffset)
				{
					notifyBeforeChange();
					map.uOffset = uOffset;
					fireChange();
					notifyAfterChange();
				}
			}
		});

		vOffsetSlider.addChangeListener(new ChangeListener()
		{
			public void valueChanged (ChangeEvent event)
			{
				Map map = getSelectedMap();
				if (map == null)
					return;
				
				float vOffset = vOffsetSlider.getPercent();
				if (vOffset != map.vOffset)
				{
					notifyBeforeChange();
					map.vOffset = vOffset;
					fireChange();
					notifyAfterChange();
				}
			}
		});


	}
	
	
	/**
	 * A null name or noTexture clears the texture. A name equal to the current one does nothing,
	 * so no events are sent. A new name is resolved through the asset manager. After the change
	 * the preview is refreshed and the callback gets onTextureSelected, but only when a texture
	 * object exists, and then always gets refreshShader.
	 */
	private void setMapTexture(String name)
	{
		Map map = getSelectedMap();
		if (map == null)
			return;
		
		// default texture? (clear texture)
		if (noTexture.equals(name))
			name = null;

		if (Objects.equals(name, map.getTextureName()) == false)
		{
			notifyBeforeChange();
			
			if (name != null)
				map.setTexture(assetManager, name);
			else
				map.setTexture(null);
			fireChange();
			notifyAfterChange();
			
			updatePreview();
			
			if (callback != null)
			{
				if (map.getTexture() != null)
					callback.onTextureSelected(map.getTexture());
				callback.refreshShader();
			}
		}
	}

	
	/**
	 * Listeners added here receive the fireChange calls made on each map edit.
	 */
	@Override
	public final boolean addChangeListener (ChangeListener listener)
	{
		return super.addChangeListener(listener);
	}

	/**
	 * Kept separately from the ChangeListeners; these receive the before and after notifications.
	 */
	public final boolean addChangeEventListener (ChangeListener2 listener)
	{
		return changeEventListeners.add(listener);
	}
	
	public final boolean removeChangeEventListener (ChangeListener2 listener)
	{
		return changeEventListeners.remove(listener);
	}
	
	private void notifyBeforeChange()
	{
		for (ChangeListener2 listener : changeEventListeners)
			listener.beforeChange();
	}
	
	private void notifyAfterChange()
	{
		for (ChangeListener2 listener : changeEventListeners)
			listener.afterChange();
	}
	
	
	/**
	 * Implemented by the panel's owner to react to texture changes on a map.
	 */
	public static interface MapListCallback
	{
		/**
		 * The {@link MapListPanel} calls this method after the texture of a map was changed.
		 */
		public void refreshShader();
		
		/**
		 * Informs the owner about a newly selected texture.
		 */
		public void onTextureSelected(Texture texture);
	}
	
}
