/*
 * Previews the UV layout of a mesh over one texture map. The choices cascade: init lists the
 * distinct materials used by the mesh's geometries, each material change lists that material's
 * maps, and each map or coverage change redraws the preview from the first geometry using the
 * chosen material. Mouse presses over the preview switch the cursor.
 */
package ixledex.tool.ui.mesheditor;

import app.AppContext;
import app.CursorController.CursorType;
import app.Strings;

import ixledex.tool.plugin.ui.widget.math.Color3Field;
import ixledex.tool.ui.texeditor.TexturePreviewArea;

import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.event.MouseListener;
import com.ixledex.material.IMaterial;
import com.ixledex.material.Map;
import com.ixledex.math.Color3;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.ui.widget.CheckButton;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

import java.util.SortedSet;
import java.util.TreeSet;

@WidgetXml("/ixledex/tool/ui/mesheditor/mesh-uv.ui.xml")
public class MeshUvPanel extends Panel
{
	private AppContext editor;
	private Mesh mesh;
	/**
	 * Starts white. The same instance goes to colorField and to every setUv call.
	 */
	private final Color3 color = new Color3(1f, 1f, 1f);

	@BindToName("meshuv-materialLabel")
	private Label materialLabel;
	@BindToName("meshuv-material")
	private ComboBox<IMaterial> materialBox;
	@BindToName("meshuv-textureLabel")
	private Label textureLabel;
	@BindToName("meshuv-texture")
	private ComboBox<Map> textureBox;
	@BindToName("meshuv-colorLabel")
	private Label colorLabel;
	@BindToName("meshuv-color")
	private Color3Field colorField;
	@BindToName("meshuv-coverageLabel")
	private Label coverageLabel;
	@BindToName("meshuv-coverage")
	private CheckButton coverageCheckBox;
	@BindToName("meshuv-uvpreview")
	private TexturePreviewArea uvPreview;

	public void init(AppContext editor, Mesh mesh)
	{
		this.editor = editor;
		this.mesh = mesh;

		boolean available = mesh != null;

		// A TreeSet keeps the materials sorted by their natural ordering and collapses repeats, so
		// a material shared by three geometries appears once.
		SortedSet<IMaterial> mats = new TreeSet<>();

		if(available)
		{
			for(GeometryData geom : mesh.getGeometries())
			{
				IMaterial m = geom.getMaterial();
				if(m != null)
					mats.add(m);
			}
		}

		materialBox.setElements(mats);
		// The first material is preselected when any exists. Otherwise the box is cleared and
		// disabled, which in turn leaves the texture box empty.
		if(!mats.isEmpty())
		{
			materialBox.setSelectedIndex(0);
			materialBox.setEnabled(true);
		}
		else
		{
			materialBox.setSelectedElement(null);
			materialBox.setEnabled(false);
		}

		updateTextureBox();
	}

	private void updateTextureBox()
	{
		SortedSet<Map> maps = new TreeSet<>();

		IMaterial mat = materialBox.getSelectedElement();
		if(mat != null)
		{
			for(Map map : mat.getSurface(null).getMapList())
			{
				maps.add(map);
			}
		}
		textureBox.setElements(maps);
		if(!maps.isEmpty())
		{
			textureBox.setSelectedIndex(0);
			textureBox.setEnabled(true);
		}
		else
		{
			textureBox.setSelectedElement(null);
			textureBox.setEnabled(false);
		}

		updateUvPreview();
	}

	private void updateUvPreview()
	{
		IMaterial mat = materialBox.getSelectedElement();
		Map map = textureBox.getSelectedElement();
		// With no material or no map, the preview is reset to no texture and no UVs.
		if(mat==null || map==null)
		{
			uvPreview.init(editor, null);
			uvPreview.setUv(null, null, 0, null, false);
			return;
		}

		GeometryData selection = null;

		for(GeometryData geom : mesh.getGeometries())
		{
			// Identity comparison picks the first geometry whose material is this exact instance.
			// If none matches, the preview keeps its previous content.
			if(geom.getMaterial() == mat)
			{
				selection = geom;
				break;
			}
		}

		if(selection != null)
		{
			// check if the selected map is a lightmap
			boolean useLightmap = map.type == Map.MapType.Lightmap;

			uvPreview.init(editor, map.getTexture());
			// Lightmap maps pass 1 instead of 0 as the third argument, alongside the shared line
			// color and the coverage flag.
			uvPreview.setUv(map, new GeometryData[]{selection}, useLightmap?1:0, color, coverageCheckBox.isSelected());
		}
	}

	@BindAutoInit
	public final void widgetAutoInit()
	{
		bindTo(this);

		colorLabel.setTextObject(Strings.lineColor);
		materialLabel.setTextObject(Strings.material);
		textureLabel.setTextObject(Strings.textureMap);
		coverageLabel.setTextObject(Strings.coverage);
		colorField.setColor(color);
		uvPreview.setShowAlphaVisible(false);

		materialBox.addChangeListener(e -> {
			updateTextureBox();
		});

		textureBox.addChangeListener(e -> {
			updateUvPreview();
		});

		coverageCheckBox.addChangeListener(e -> {
			updateUvPreview();
		});

		uvPreview.addMouseListener(new MouseListener()
		{
			@Override
			public boolean mouseReleased(MouseEvent e)
			{
				editor.getCursorController().setCursor(CursorType.DEFAULT_CURSOR);
				return false;
			}

			@Override
			public boolean mousePressed(MouseEvent e)
			{
				// A press shows a hand cursor when faces are selected, a move cursor when the view
				// can scroll, and otherwise keeps the cursor. Release and exit restore the
				// default.
				if(uvPreview.hasFaceSelection())
					editor.getCursorController().setCursor(CursorType.HAND_CURSOR);
				else if(uvPreview.isScrollable())
					editor.getCursorController().setCursor(CursorType.MOVE_CURSOR);
				return false;
			}

			@Override
			public void mouseExited(MouseEvent e)
			{
				editor.getCursorController().setCursor(CursorType.DEFAULT_CURSOR);
			}
		});
	}
}
