/*
 * A two-tab panel for one texture, with a preview tab and a parameter tab, plus two static helpers
 * for textures. init sets up both tabs and falls back to empty (null) input when the texture or
 * the assets are absent. useTexture loads a texture from a file by searching only that file's
 * folder. assignTextureAdvancedMaps adds normal and specular maps to materials whose diffuse
 * texture has sibling files named after a fixed suffix pattern.
 */
package ixledex.tool.ui.texeditor;

import app.AppContext;
import app.Strings;

import com.ixledex.material.Map;
import com.ixledex.material.MapList;
import com.ixledex.material.MaterialStandard;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.asset.Finder;
import com.ixledex.model.util.Utils;
import com.ixledex.texture.Texture;
import com.ixledex.texture.TextureParam;
import com.ixledex.ui.widget.TabPanel;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

import java.io.File;
import java.util.HashSet;

@WidgetXml("/ixledex/tool/ui/texeditor/tex-editor.ui.xml")
public class TextureEditor extends TabPanel
{
	////	FIELDS	////

	@BindToName("texeditor-preview")
	private TexturePreview preview;
	@BindToName("texeditor-params")
	private TextureParamPanel paramPanel;

	////	METHODS	////

	@BindAutoInit
	public final void widgetAutoInit()
	{
		this.bindTo(this);

		////

		this.setTabTitle(0, Strings.preview);
		// Tab index 0 is the preview and index 1 is the parameter panel, matching the layout
		// order.
		this.setTabTitle(1, Strings.textureParameter);
	}

	////

	public void init(AppContext context, AssetManager assets, Texture texture)
	{
		final boolean hasTexture = texture!=null;
		if(hasTexture) this.preview.init(context, texture);
		else this.preview.init(context, null);

		// The parameter panel gets real data only when both texture and assets exist; param stays
		// null if there is no texture library, and is looked up by texture name otherwise.
		final boolean hasPanel = texture!=null && assets!=null;
		if(hasPanel)
		{
			TextureParam param = null;
			if(assets.textures!=null && assets.textures.getTextureLibrary()!=null)
			{
				param = assets.textures.getTextureLibrary().getParam(texture.name);
			}
			this.paramPanel.init(context, assets, texture, param);
		}
		else this.paramPanel.init(context, null, null, null);
	}

	////

	public static Texture useTexture(AssetManager assets, File file, TextureParam param)
	{
		// The texture is obtained by file name, and the finder searches only the file's parent
		// folder; if read returns false, the texture is released and null is returned.
		final Texture texture = assets.textures.use(file.getName());
		Finder finder;
		finder = new Finder();
		finder.addFolder(file.getParentFile().getAbsolutePath());
		if(!assets.textures.read(finder, texture, param, true))
		{
			texture.release();
			return null;
		}
		else return texture;
	}

	//helper method to add missing normal/specular maps found next to the diffuse texture:
	//[Basetexture]_d.png, _c.png, _df.png, _color.png - basetexture
	//[Basetexture]_s.png - specularMap
	//[Basetexture]_n.png - normalMap
	public static int assignTextureAdvancedMaps(Model model)
	{
		// Counts the maps added across all materials. For example, the diffuse texture
		// "wall_D.png" gives bn "wall_D" and ext "png". The lowercase check strips "_d", leaving
		// "wall", so the code searches for "wall_n.png" and "wall_s.png". Only the first matching
		// suffix is stripped. Names without a dot are skipped, and a material is left alone when
		// it already has both maps.
		int ret = 0;
		final String[] bnSfx = {"_d", "_c", "_df", "_color"};
		final Finder tfinder;
		tfinder = model.assets.getTextureFinder();

		final HashSet<MaterialStandard> mats = (HashSet<MaterialStandard>) (HashSet) Utils.listMaterials(model, true);
		for(final MaterialStandard mat : mats)
		{
			final MapList maps = mat.getSurfaceDefault().getMapList();
			final Map diffuse = maps.get(Map.MapType.Diffuse);
			if(diffuse!=null)
			{
				final boolean hasNormal = maps.get(Map.MapType.Normal)!=null;
				final boolean hasSpecular = maps.get(Map.MapType.Specular)!=null;
				final String diffuseName = diffuse.getTextureName();
				if(diffuseName!=null && (!hasNormal || !hasSpecular))
				{
					final int ei = diffuseName.lastIndexOf(".");
					if(ei>=0)
					{
						String bn = diffuseName.substring(0, ei);
						final String ext = diffuseName.substring(ei+1);
						for(final String s : bnSfx)
						{
							if(bn.toLowerCase().endsWith(s))
							{
								bn = bn.substring(0, bn.length() - s.length());
								break;
							}
						}
						final String ns = bn + "_n." + ext;
						final String ss = bn + "_s." + ext;

						if(!hasNormal && tfinder.find(ns)!=null)
						{
							// Each new map copies the diffuse map's tiling and offsets, so it
							// lines up with the base texture.
							final Map m = new Map(Map.MapType.Normal);
							m.setTexture(model.assets, ns);
							m.uTile = diffuse.uTile;
							m.vTile = diffuse.vTile;
							m.uOffset = diffuse.uOffset;
							m.vOffset = diffuse.vOffset;
							maps.put(m);
							ret++;
						}
						if(!hasSpecular && tfinder.find(ss)!=null)
						{
							final Map m = new Map(Map.MapType.Specular);
							m.setTexture(model.assets, ss);
							m.uTile = diffuse.uTile;
							m.vTile = diffuse.vTile;
							m.uOffset = diffuse.uOffset;
							m.vOffset = diffuse.vOffset;
							maps.put(m);
							ret++;
						}
					}
				}
			}
		}

		return ret;
	}
}
