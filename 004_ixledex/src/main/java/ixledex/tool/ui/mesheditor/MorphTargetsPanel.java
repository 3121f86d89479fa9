/*
 * Previews one morph target of a mesh. The first combo box lists indices of geometries whose
 * vertices carry morph targets, and the second lists the sorted target names of the chosen
 * geometry. Picking a name builds a separate model holding that geometry and an animation that
 * sets the target to full weight, then shows it in the preview. The panel owns that model and
 * releases it, with the preview, in destroy.
 */
package ixledex.tool.ui.mesheditor;

import app.AppContext;
import app.Strings;

import ixledex.tool.ui.modeleditor.ModelPreviewPanel;

import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyFrame;
import com.ixledex.math.Percent;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.MorphMotion;
import com.ixledex.model.MorphTargets;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;
import com.ixledex.util.IData;

import java.util.Collections;

@WidgetXml("/ixledex/tool/ui/mesheditor/morph-targets.ui.xml")
public class MorphTargetsPanel extends Panel implements IDestroyable
{
	private AppContext editor;
	private Model model;
	private Mesh mesh;

	private Model targetModel;

	@BindToName("morphtargets-materialLabel")
	private Label materialLabel;
	/**
	 * Holds geometry indices into mesh.getGeometries() rather than material objects. The indices
	 * stay valid only while the mesh's geometry list is unchanged.
	 */
	@BindToName("morphtargets-material")
	private ComboBox<Integer> materialBox;
	@BindToName("morphtargets-targetsLabel")
	private Label targetsLabel;
	@BindToName("morphtargets-targets")
	private ComboBox<String> targetsBox;
	@BindToName("morphtargets-preview")
	private ModelPreviewPanel preview;

	public MorphTargetsPanel()
	{
	}

	public void init(AppContext i, Model model, Mesh mesh)
	{
		editor = i;
		this.model = model;
		this.mesh = mesh;

		Array<Integer> morphTargetGeomIds = new Array<>();

		if(mesh != null)
		{
			Array<GeometryData> geoms = mesh.getGeometries();
			// Index g is stored rather than the geometry, so a mesh whose geometries 0 and 2 have
			// morph targets yields the choices 0 and 2.
			for(int g=0; g<geoms.size(); ++g)
			{
				if(geoms.get(g).getVertices().hasMorphTargets())
				{
					morphTargetGeomIds.add(g);
				}
			}
		}


		materialBox.setElements(morphTargetGeomIds);

		refreshTargets();

		preview.resetView();
	}

	private void refreshMaterials()
	{
		Array<Integer> morphTargetGeomIds = new Array<>();
		if(mesh != null)
		{
			Array<GeometryData> geoms = mesh.getGeometries();
			for(int g=0; g<geoms.size(); ++g)
			{
				if(geoms.get(g).getVertices().hasMorphTargets())
				{
					morphTargetGeomIds.add(g);
				}
			}
		}

		materialBox.setElements(morphTargetGeomIds);
		refreshTargets();
	}

	private void refreshTargets()
	{
		Array<String> targetNames = new Array<>();

		MorphTargets morph = getSelectedMorphTargets();
		if(morph != null)
		{
			targetNames.addAll(morph.getTargetNames());
			Collections.sort(targetNames);
		}

		targetsBox.setElements(targetNames);
	}

	private void updatePreview()
	{
		// This uses the stored geometry id of the selected element, as getSelectedMorphTargets
		// does.
		GeometryData geom = getSelectedGeometry();
		String selTargetName = getSelectedTargetName();

		if(selTargetName != null)
		{
			Array<GeometryData> geoms = new Array<>();
			geoms.add(geom);

			// The old model is released first. With a null GL handle, the release is queued on the
			// editor through invokeLater.
			destroyTargetModel(editor, null, targetModel);
			targetModel = createTargetModel(model, geoms, selTargetName);

			ModelInstance inst = new ModelInstance("targetPreview");
			inst.instanciate(new AsyncModel(targetModel));
			inst.renderOptions = new RenderOptions();
			preview.init(editor, inst);
		}
		else
		{
			preview.init(editor, null);
		}
	}

	public static Model createTargetModel(Model model, Iterable<GeometryData> geoms, String targetName)
	{
		Mesh mesh = new Mesh();

		for(GeometryData geom : geoms)
		{
			// Each geometry enters the new mesh through geom.with(geom.getVertices()) rather than
			// being added directly.
			mesh.addGeometry(geom.with(geom.getVertices()));
		}

		KeyFrame kf = new KeyFrame();
		// A single key at time 0 with Percent 1 drives the named target at full weight.
		kf.insert(0f, (IData) new Percent(1f));

		MorphMotion morphMot = new MorphMotion("preview");
		morphMot.targetKeys.put(targetName, kf);

		// This animation ensures the state of the morph targets are the values specified above.
		Animation anim = new Animation();
		// The animation refers to the motion by name, so the motion must be added to the same
		// model that receives this animation.
		anim.morphMotions.add(morphMot.getName());

		Model targetModel = new Model(model.assets);
		for(int i=0; i<model.getNumMaterials(); ++i)
		{
			targetModel.addMaterial(model.getMaterial(i));
		}
		targetModel.getMeshes().add(mesh);
		targetModel.addMorphMotion(morphMot);
		targetModel.addAnimation(anim);

		targetModel.getAnimationContext().setAnimation(anim);

		return targetModel;
	}

	public static void destroyTargetModel(AppContext editor, IGLApi gl, Model targetModel)
	{
		if(targetModel != null)
		{
			// At least one of editor or gl must be non-null when a model is given. Without gl the
			// destroy is queued through editor; with gl it runs at once.
			if(gl == null)
				editor.invokeLater(targetModel::destroy);
			else
				targetModel.destroy(gl);
		}
	}

	private MorphTargets getSelectedMorphTargets()
	{
		Integer geomId = materialBox.getSelectedElement();
		if(geomId != null)
		{
			// Relies on mesh being set whenever a geometry index is selected, which holds because
			// indices come only from a non-null mesh.
			return mesh.getGeometries().get(geomId).getVertices().morphTargets;
		}
		else
			return null;
	}

	private String getSelectedTargetName()
	{
		return targetsBox.getSelectedElement();
	}

	private GeometryData getSelectedGeometry()
	{
		Integer i = materialBox.getSelectedElement();
		if(i != null)
			return mesh.getGeometries().get(i);
		else
			return null;
	}

	@Override
	public void destroy(IGLApi gl)
	{
		preview.destroy(gl);
		// Takes the immediate path because gl is supplied, so the null editor is never used.
		destroyTargetModel(null, gl, targetModel);
	}

	@BindAutoInit
	public final void widgetAutoInit()
	{
		bindTo(this);

		materialLabel.setTextObject(Strings.material);
		targetsLabel.setTextObject(Strings.targets);

		// Changing the geometry rebuilds the target list, and choosing a target rebuilds the
		// preview model.
		materialBox.addChangeListener(e -> { refreshTargets(); });
		targetsBox.addChangeListener(e -> { updatePreview(); });
	}
}
