/*
 * Lists every mesh of the editor's model whose geometry uses the edited material. The search
 * covers each LOD level, child models and nested child meshes. init fills the list once from
 * editor.model and editor.material, and leaves it empty and disabled when either is missing.
 * Double-clicking an entry with button 1 asks the editor to open that mesh's dialog.
 */
package ixledex.tool.ui.mateditor;

import app.Strings;

import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.event.MouseListener;
import com.ixledex.material.IMaterial;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.List;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

@WidgetXml("/ixledex/tool/ui/mateditor/mat-usedby.ui.xml")
public class MaterialUsedBy extends Panel {
	private MaterialEditor editor;

	@BindToName("matusedby-label")
	private Label label;
	@BindToName("matusedby-list")
	private List<Mesh> meshList;

	public MaterialUsedBy() {
	}

	public final void init(MaterialEditor editor) {
		this.editor = editor;

		Model model = editor.model;
		IMaterial material = editor.material;

		boolean found = model != null && material != null;
		Array<Mesh> meshes = new Array<Mesh>();
		if (found)
			collectModelMeshes(model, material, meshes);

		// The list is enabled only when at least one mesh matched.
		meshList.setEnabled(found && !meshes.isEmpty());
		meshList.setElements(meshes);
	}

	/**
	 * Walks LOD levels 0 to getNumLodLevels()-1 of this model, then recurses into each child
	 * model, appending matches to meshes in the order they are visited.
	 */
	private void collectModelMeshes(Model model, IMaterial material, Array<Mesh> meshes) {
		for (int lod = 0; lod < model.getNumLodLevels(); lod++) {
			Array<Mesh> modelMeshes = model.getMeshes(lod);
			collectMeshesInto(meshes, modelMeshes, material);
		}

		for (Model childModel : model.getChilds()) {
			collectModelMeshes(childModel, material, meshes);
		}
	}

	private void collectMeshesInto(Array<Mesh> meshes, Array<Mesh> modelMeshes, IMaterial material) {
		for (Mesh mesh : modelMeshes) {
			// check for geometry
			for (GeometryData geometryData : mesh.getGeometries()) {
				// Materials are compared by identity, so an equal but separate material object
				// does not match; the break adds a mesh at most once per visit even if several of
				// its geometries use the material.
				if (geometryData.getMaterial() == material) {
					meshes.add(mesh);
					break;
				}
			}

			// Child meshes are searched whether or not the parent matched.
			collectMeshesInto(meshes, mesh.getChilds(), material);
		}
	}

	@BindAutoInit
	public final void widgetAutoInit() {
		bindTo(this);

		label.setTextObject(Strings.meshUsing);

		// Only mouseClicked does anything; the other callbacks return false, leaving those events
		// unconsumed.
		meshList.addMouseListener(new MouseListener() {
			@Override
			public void mouseEntered(MouseEvent event) {
			}

			@Override
			public void mouseExited(MouseEvent event) {
			}

			@Override
			public boolean mouseReleased(MouseEvent event) {
				return false;
			}

			@Override
			public boolean mousePressed(MouseEvent event) {
				return false;
			}

			@Override
			public boolean mouseClicked(MouseEvent event) {
				// A double click with button 1 on a selected mesh returns true to consume the
				// event; any other click returns false.
				if (event.getClickCount() == 2 && event.getButton() == 1) {
					Mesh mesh = meshList.getSelectedElement();
					if (mesh != null) {
						MaterialUsedBy.this.editor.showMeshDialog(mesh);
						return true;
					}
				}
				return false;
			}
		});
	}
}
