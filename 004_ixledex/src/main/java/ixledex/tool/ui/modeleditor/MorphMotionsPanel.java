/*
 * Edits a model's morph motions. It shows a combo of the motions with a name field, a combo of
 * morph target names gathered from every mesh geometry, a key panel for the percent keys of the
 * selected motion and target, and a preview of a model built for the selected target. Refreshes
 * cascade: refreshMotions calls refreshMotionName, which calls refreshKeys, which calls
 * refreshPreview, so any motion or target change rebuilds both keys and preview. The panel owns
 * targetModel, releasing it before each rebuild and in destroy.
 */
package ixledex.tool.ui.modeleditor;

import app.Strings;

import ixledex.tool.ui.animeditor.PercentKeysPanel;
import ixledex.tool.ui.mesheditor.MorphTargetsPanel;
import ixledex.tool.ui.widget.KeyFramePanel;

import com.ixledex.animation.KeyFrame;
import com.ixledex.math.Percent;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.MorphMotion;
import com.ixledex.model.VertexData;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.model.util.Utils;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

@WidgetXml("/ixledex/tool/ui/modeleditor/morph-motions.ui.xml")
public class MorphMotionsPanel extends Panel implements IDestroyable {

	/**
	 * Groups every geometry that carries a given morph target name, so one combo entry stands for
	 * that target across all meshes. Entries sort by name using String.compareTo.
	 */
	static final class MorphTargetEntry implements Comparable {

		final HashSet<GeometryData> geometries;
		final String targetName;

		MorphTargetEntry(String name) {
			targetName = name;
			geometries = new HashSet<>();}

		@Override
		public final String toString() {
			return targetName;}

		private int compareByName(MorphTargetEntry other) {return targetName.compareTo(other.targetName);}

		@Override
		public final int compareTo(Object other) {
			// Casts without a check, so only MorphTargetEntry values may be compared.
			MorphTargetEntry s = (MorphTargetEntry) other;
			return targetName.compareTo(s.targetName);}
	}
	
	/** Editor and model reference */
	private ModelEditor editor;
	private Model model;
	private RenderOptions renderOptions;
	
	/**
	 * Model built for the target preview; it is owned here and released through
	 * MorphTargetsPanel.destroyTargetModel.
	 */
	private Model targetModel;
	/** Component references */
	@BindToName("morphmotions-motionsLabel")
	private Label motionsLabel;
	@BindToName("morphmotions-motions")
	private ComboBox<MorphMotion> motionsCombo;
	@BindToName("morphmotions-motionnameLabel")
	private Label motionNameLabel;
	@BindToName("morphmotions-motionname")
	private TextField motionNameField;
	@BindToName("morphmotions-targetsLabel")
	private Label targetsLabel;
	@BindToName("morphmotions-targets")
	private ComboBox<MorphTargetEntry> targetsCombo;
	@BindToName("morphmotions-keyspanel")
	private PercentKeysPanel keysPanel;
	@BindToName("morphmotions-motionsadd")
	private Menu addMotionMenu;
	@BindToName("morphmotions-motionsremove")
	private Menu removeMotionMenu;
	@BindToName("morphmotions-preview")
	private ModelPreviewPanel previewPanel;
	
	/**
	 * Initialize with given model
	 * @param modelEditor Model editor
	 * @param m Model reference
	 * @param renderOpts RenderOptions
	 */
	public void init(ModelEditor modelEditor, Model m, RenderOptions renderOpts) {
		editor = modelEditor;
		model = m;
		renderOptions = renderOpts;
		// Names are deduplicated through the map while es keeps one entry per name. For example,
		// two geometries that both hold "smile" yield one entry with two geometries.
		Array<MorphTargetEntry> es = new Array<>();
		if (model != null) {
			HashMap<String, MorphTargetEntry> s = new HashMap<String, MorphTargetEntry>();
			for (Mesh o : Utils.listMeshes(model, -1, false)) {
				for (GeometryData g : o.getGeometries()) {
					VertexData v = g.getVertices();
					if (v.hasMorphTargets()) {
						for (String t : v.morphTargets.getTargetNames()) {
							MorphTargetEntry entry = s.get(t);
							if (entry == null) {
								entry = new MorphTargetEntry(t);
								s.put(t, entry);
								es.add(entry);}
							entry.geometries.add(g);}
					}
				}
			}
			// Sorting puts targets in String order instead of discovery order.
			Collections.sort(es);
		}
		targetsCombo.setElements(es);
		// Targets are set before refreshMotions, so the cascade down to refreshKeys sees the new
		// target selection.
		refreshMotions();
	}
	
	/**
	 * Rebuilds the target combo the same way init does, but does not refresh the motions.
	 */
	private void refreshTargets() {
		Array<MorphTargetEntry> es = new Array<>();
		if (model != null) {
			HashMap<String, MorphTargetEntry> s = new HashMap<String, MorphTargetEntry>();
			for (Mesh o : Utils.listMeshes(model, -1, false)) {
				for (GeometryData g : o.getGeometries()) {
					VertexData v = g.getVertices();
					if (v.hasMorphTargets()) {
						for (String t : v.morphTargets.getTargetNames()) {
							MorphTargetEntry entry = s.get(t);
							if (entry == null) {
								entry = new MorphTargetEntry(t);
								s.put(t, entry);
								es.add(entry);}
							entry.geometries.add(g);}
					}
				}
			}
			Collections.sort(es);
		}
		targetsCombo.setElements(es);
	}
	
	private void refreshMotions() {
		Array<MorphMotion> es = new Array<>();
		if (model != null) {
			// Motions are copied in model order, so a combo index equals the model's motion index;
			// the remove action relies on this.
			int n = model.getNumMorphMotions();
			for (int i = 0; i < n; i++) {
				es.add(model.getMorphMotion(i));}
		}
		motionsCombo.setElements(es);
		refreshMotionName();
		// Removal is enabled only while at least one motion exists.
		removeMotionMenu.setEnabled(motionsCombo.getNumElements() > 0);
	}
	
	private void refreshMotionName() {
		MorphMotion s = getSelectedMotion();
		boolean v1 = s != null;
		if (v1) {
			motionNameField.setText(s.getName());
		} else {
			// With no motion selected, the name field is blanked and disabled.
			motionNameField.setText("");}
		motionNameField.setEnabled(v1);
		refreshKeys();
	}
	
	private void refreshKeys() {
		final MorphMotion m = getSelectedMotion();
		final String t = getSelectedTargetName();
		boolean v = m != null && t != null;
		// The key panel gets a null source unless both a motion and a target are selected. The
		// source captures m and t, so it keeps editing that pair until the next refresh.
		keysPanel.init(editor.getTool(), !v ? null : new KeyFramePanel.KeyFrameSource<Percent>() {
			@Override
			public final KeyFrame<Percent> getKeyFrameForAdd() {
				return m.targetKeys.get(t);
			}

			@Override
			public final KeyFrame<Percent> getKeyFrameForInsert() {
				// Insert creates an empty KeyFrame for the target when none exists, then returns
				// the stored one.
				if (getKeyFrameForAdd() == null) {
					m.targetKeys.put(t, new KeyFrame<Percent>());}
				return getKeyFrameForAdd();
			}

			@Override
			public final KeyFrame<Percent> getKeyFrameForRemove() {
				// Remove deletes the target's key entry, then returns whatever getKeyFrameForAdd
				// finds for it afterwards.
				m.targetKeys.remove(t);
				return getKeyFrameForAdd();
			}
		});
		refreshPreview();
	}
	
	private void refreshPreview() {
		MorphTargetEntry t = getSelectedTarget();
		if (t != null) {
			// The previous preview model is released before a new one is built; destroy() frees the
			// last one.
			MorphTargetsPanel.destroyTargetModel(editor.getTool(), null, targetModel);
			targetModel = MorphTargetsPanel.createTargetModel(model, t.geometries, t.targetName);
			// The preview instance uses the same RenderOptions object that was passed to init.
			ModelInstance mI = new ModelInstance("targetPreview");
			mI.instanciate(new AsyncModel(targetModel));
			mI.renderOptions = renderOptions;
			previewPanel.init(editor.getTool(), mI);
		} else {
			// With no target selected, the preview is reset with a null instance.
			previewPanel.init(editor.getTool(), null);}
	}
	
	private void updateRemoveEnabled() {
		removeMotionMenu.setEnabled(motionsCombo.getNumElements() > 0);
	}
	
	private MorphMotion getSelectedMotion() {
		return motionsCombo.getSelectedElement();
	}
	
	private MorphTargetEntry getSelectedTarget() {
		return targetsCombo.getSelectedElement();
	}
	
	private String getSelectedTargetName() {
		MorphTargetEntry s = getSelectedTarget();
		return s != null ? s.targetName : null;
	}
	
	@Override
	public void destroy(IGLApi api) {
		// The preview panel is destroyed before the target model, and targetModel is cleared so a
		// repeated call passes null.
		previewPanel.destroy(api);
		MorphTargetsPanel.destroyTargetModel(null, api, targetModel);
		targetModel = null;
	}
	
	@BindAutoInit
	public final void widgetAutoInit() {
		bindTo(this);
		targetsLabel.setTextObject(Strings.targets);
		motionsLabel.setTextObject(Strings.motions);
		motionNameLabel.setTextObject(Strings.name);
		addMotionMenu.setTextObject(Strings.add);
		removeMotionMenu.setTextObject(Strings.delete);
		motionsCombo.addChangeListener(event -> refreshMotionName());
		motionNameField.addChangeListener(event -> {
			MorphMotion m = getSelectedMotion();
			// Renaming needs a selected motion; the name is written on every change of the field.
			if (m == null) {
				return;}
			m.setName(motionNameField.getText());
		});
		targetsCombo.addChangeListener(event -> refreshKeys());
		addMotionMenu.addActionListener(event -> {
			if (model == null) {
				return;}
			// New motions get the placeholder name "tmp", and the editor reloads its animation
			// after the list refresh.
			MorphMotion m = new MorphMotion("tmp");
			model.addMorphMotion(m);
			refreshMotions();
			editor.reloadAnimation();
		});
		removeMotionMenu.addActionListener(event -> {
			int i = motionsCombo.getSelectedIndex();
			// Nothing is removed without a model or when the selected index is negative.
			if (model == null || i < 0) {
				return;}
			model.removeMorphMotion(i);
			refreshMotions();
		});
	}
}
