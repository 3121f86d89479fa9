/*
 * Binds two check boxes to a mesh's visibility flag and its bounding-volume drawing flag. init
 * shows the mesh's state or, for a null mesh, unchecks and disables both.
 */
package ixledex.tool.ui.mesheditor;

import app.Strings;

import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

@WidgetXml("/ixledex/tool/ui/mesheditor/mesh-properties.ui.xml")
public class MeshPropertiesPanel extends Panel
{
	private Mesh mesh;

	@BindToName("meshproperties-visible")
	private CheckBox cbVisible;

	@BindToName("meshproperties-bv")
	private CheckBox cbDrawBV;

	public MeshPropertiesPanel()
	{
	}

	public void init(Mesh mesh)
	{
		this.mesh = mesh;

		boolean available = mesh != null;
		if(available)
		{
			cbVisible.setSelected(mesh.isVisible());
			cbDrawBV.setSelected(mesh.isDrawBoundingVolume());
		}
		else
		{
			cbVisible.setSelected(false);
			cbDrawBV.setSelected(false);
		}

		// The enabled state of both boxes tracks whether a mesh is present.
		cbVisible.setEnabled(available);
		cbDrawBV.setEnabled(available);
	}

	@BindAutoInit
	public final void widgetAutoInit()
	{
		bindTo(this);
		cbVisible.setTextObject(Strings.visible);
		cbDrawBV.setTextObject(Strings.bbox);

		// The listeners read the mesh field when they fire, so they act on whichever mesh the
		// latest init set. They ignore changes not reported as adjusting.
		cbVisible.addChangeListener(e -> {
			if(!cbVisible.isValueAdjusting())
				return;

			mesh.setVisible(cbVisible.isSelected());
		});

		cbDrawBV.addChangeListener(e -> {
			if(!cbDrawBV.isValueAdjusting())
				return;

			boolean visible = cbDrawBV.isSelected();
			mesh.setDrawBoundingVolume(visible);

			// make sure the sub-geometries bounding volume visibility
			// is not in conflict with the mesh bounding volume visibility
			if(!visible)
			{
				// Turning the mesh's volume off also clears every geometry's flag. Turning it on
				// leaves the geometries untouched.
				for(GeometryData geom : mesh.getGeometries())
				{
					geom.setDrawBoundingVolume(visible);
				}
			}
		});
	}
}
