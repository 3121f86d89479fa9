/*
 * Shows one row per geometry of a mesh, with a localized face count and a combo box for choosing
 * that geometry's material. init stores the editor and model, rebuilds the rows, gives each box
 * the same choice list and refreshes the labels through onLangChanged. A pick writes the
 * material's name, or null for the placeholder, as the geometry's material key and notifies the
 * editor's callback.
 */
package ixledex.tool.ui.mesheditor;

import app.LangListener;
import app.Strings;

import com.ixledex.font.Anchor;
import com.ixledex.material.IMaterial;
import com.ixledex.material.Material;
import com.ixledex.material.MaterialStandard;
import com.ixledex.model.FaceData;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.LinearLayout;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Orientation;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

@WidgetXml("/ixledex/tool/ui/mesheditor/mesh-materials.ui.xml")
public class MeshMaterialsPanel extends Panel implements LangListener
{
	/**
	 * Placeholder choice meaning no material. It is mapped to a null key on writes and shown for a
	 * null material on reads.
	 */
	private final IMaterial noMat = new MaterialStandard();

	private MeshEditor editor;
	private Model model;
	private final Array<MaterialEntry> entries = new Array<>();

	class MaterialEntry extends Panel
	{
		private final GeometryData geometry;
		private final Label faceLabel;
		private final ComboBox<IMaterial> materialBox;

		MaterialEntry(GeometryData geometry)
		{
			this.geometry = geometry;

			faceLabel = new Label();
			faceLabel.getConstraint().anchor = Anchor.Left;

			materialBox = new ComboBox<>();
			Constraint c = materialBox.getConstraint();
			c.weightX = 1f;
			c.fillWidth=true;
			c.fillHeight=true;
			Label openButton = new Label();
			openButton.setTextObject(Strings.open);
			openButton.setStyle("labelWithButton-default");
			openButton.getConstraint().fillHeight=true;

			add(faceLabel);
			add(materialBox);
			// Reads the outer editor, so entries can only be built after init stores it. The open
			// label, whose listener calls the callback without a null check, is added only when a
			// callback exists.
			if(editor.callback != null)
				add(openButton);

			setLayout(new LinearLayout(Orientation.horizontal));
			c = getConstraint();
			c.weightX=1f;
			c.fillWidth=true;

			materialBox.addChangeListener(e -> {
				// Changes that arrive while the box does not report an adjusting value are
				// ignored.
				if(!materialBox.isValueAdjusting())
					return;

				IMaterial mat = materialBox.getSelectedElement();
				if(mat == noMat)
					mat = null;

				String key = mat==null ? null : mat.getName();
				geometry.setMaterialKey(key);
				if(editor.callback != null)
					editor.callback.onGeometryChanged();
			});

			openButton.addActionListener(e -> {
				IMaterial mat = materialBox.getSelectedElement();
				if(mat == noMat)
					mat = null;

				editor.callback.onMaterialChanged(mat);
			});
		}

		final void setMaterialChoices(Array<IMaterial> choices)
		{
			IMaterial mat = geometry.getMaterial();
			if(mat == null)
				mat = noMat;

			materialBox.setElements(choices);
			materialBox.setSelectedElement(mat);
		}

		final void updateFaceCount()
		{
			FaceData faces = geometry.getFaceData();
			int numVerts = faces.getNumFaces();
			// numVerts holds the face count. A tangent orientation of -1 shows "-", while 0 or 1
			// shows "+".
			faceLabel.setText(Strings.facesUsingWithOrient.format(numVerts, faces.tangentOrientation<0 ? "-":"+"));
		}
	}

	public MeshMaterialsPanel()
	{
	}

	public void init(MeshEditor i, Model model, Mesh mesh)
	{
		editor = i;
		this.model = model;

		// Clearing both the children and entries keeps them in step across repeated init calls.
		removeAll();
		entries.clear();
		if(mesh != null)
		{
			for(GeometryData geometry : mesh.getGeometries())
			{
				MaterialEntry entry = new MaterialEntry(geometry);
				entries.add(entry);
				add(entry);
			}
		}

		updateMaterialChoices();
		onLangChanged();
		i.tool.getLangManager().addLangListener(this);
	}

	private void updateMaterialChoices()
	{
		final Array<IMaterial> choices = new Array<>();
		// Order is the placeholder, then the model's own materials, then the asset-store materials
		// when that store exists. A null model leaves only the placeholder.
		choices.add(noMat);

		if(model != null)
		{
			for(int i=0; i<model.getNumMaterials(); ++i)
				choices.add(model.getMaterial(i));

			if(model.assets.materials != null)
			{
				for(Material mat : model.assets.materials.assets())
				{
					choices.add(mat);
				}
			}
		}

		for(MaterialEntry entry : entries)
		{
			entry.setMaterialChoices(choices);
		}
	}

	@Override
	public void onLangChanged()
	{
		noMat.setName(Strings.noMat.getText());

		for(MaterialEntry entry : entries)
		{
			entry.updateFaceCount();
		}
	}

	@BindAutoInit
	public final void widgetAutoInit()
	{
	}
}
