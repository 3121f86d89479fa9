/*
 * Edits the collision shapes of a game object's model in a panel with a 3D preview, a shape list,
 * type-specific fields and a mass tab. setContext loads a CollisionSettings, wraps its descriptors
 * in a CollisionGroup that the panel edits, and starts a preview model. User actions go through
 * applyShape, which keeps, replaces or removes the selected CollisionEntry and rebuilds the rigid
 * body, and applyValues, which moves values between model defaults, widgets and the entry. Convex
 * decomposition and mesh import run on the application's task scheduler, and model-dependent
 * fitting waits for the preview model to load. onEscape and notifyValid report the result to the
 * caller's holder.
 */
package ixledex.editor.ui.screen.model.collision;

import app.AppContext;
import app.Bound;
import app.BoneUtils;
import app.ColliderShape;
import app.ModelAsset2;
import app.ScreenStack;
import app.Service;
import app.Strings;
import app.ValidCallback;
import app.ViewConfiguration;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.EditorText;
import ixledex.editor.ui.dialog.AssetPicker;
import ixledex.tool.plugin.ui.widget.math.Vec3Field;
import ixledex.tool.ui.animeditor.GraphPanel;
import ixledex.tool.ui.modeleditor.JointSelection;

import com.ixledex.animation.Animation;
import com.ixledex.gamekit.util.PhysicUtil;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.math.Color4;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.model.asset.OnLoadListener;
import com.ixledex.model.util.RenderMode;
import com.ixledex.model.util.Utils;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.physics.CollisionShape;
import com.ixledex.physics.ConvexDecomposition;
import com.ixledex.physics.PhysicWorld;
import com.ixledex.physics.RigidBody;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.threading.Task;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.RadioButton;
import com.ixledex.ui.widget.RadioGroup;
import com.ixledex.ui.widget.Slider;
import com.ixledex.ui.widget.TabPanel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.Capsule;
import com.ixledex.visibility.Cylinder;
import com.ixledex.visibility.Sphere;

import java.util.Objects;

@Service
@WidgetXml("/ixledex/editor/ui/screen/model/collision/modelcollisionstudio-panel.ui.xml")
public class ModelCollisionStudioPanel extends Panel implements JointSelection, IDestroyable {

	@Bound AppContext application;
	@Bound private BonzaiEditor modelEditor;
	@Bound ScreenStack documentStore;
	@Bound CollisionScreen editorSettings;
	@Bound private ViewConfiguration projectSettings;
	private CollisionScreen panelSettings;

	/**Context and state*/
	CollisionSettings context;
	/**
	 * Geometry of the preview model's last level of detail, built on first use by
	 * getCachedGeometry and kept until clearState; both the decomposition task and the
	 * model-source hull and mesh fits read it.
	 */
	private GeometryData cachedGeometry;
	/**
	 * Set by ImportMeshCallback from a picked file and used instead of the model geometry while
	 * the imported radio button is selected.
	 */
	GeometryData importedGeometry;
	/**
	 * Joint names from the preview's joint picking: preSelected is stored by preSelect,
	 * selectedName by select, and selectedName is the joint each new entry is bound to in
	 * applyShape.
	 */
	private String preSelected;
	private String selectedName;
	/**
	 * Entry whose values the widgets show and edit; null means no shape and is shown as type None.
	 */
	private CollisionEntry selectedShape;
	private EditCallback editCallback;
	/**
	 * Entry the decomposition task works on; it is written just before each schedule, so the task
	 * reads whichever entry was set last when it runs.
	 */
	private CollisionEntry decomposeEntry;
	/**
	 * True only after the loaded preview model reports a skeleton; it switches compound mode to
	 * shapes bound to joints.
	 */
	private boolean hasSkeleton;
	
	/**
	 * Model transform captured after the origin is moved to the feet on load; applyTransform
	 * reapplies it before bodies are built and edits start, and it is identity after clearState.
	 */
	private final Transform transform = new Transform();
	private final Mat4x4 inverseMatrix = new Mat4x4();
	private final Mat4x4 boneMatrix = new Mat4x4();

	/**
	 * Scratch vectors and volumes shared by applyValues and PreviewCallback; scaleVec holds a
	 * scale, a center or a position depending on the caller, so a value read from it must be used
	 * before the next call that writes it.
	 */
	private final Vec3 scaleVec = new Vec3();
	private final Vec3 offsetVec = new Vec3();
	private final Transform positionTransform = new Transform();
	
	private final Box boxVolume = Box.empty();
	private final Sphere sphereVolume = Sphere.empty();
	private final Cylinder cylinderVolume = Cylinder.empty();
	private final Capsule capsuleVolume = Capsule.empty();
	
	/*Decomposition*/
	private final Task<Boolean> decomposeTask = new Task<>(task -> {
		// Scheduled by applyValues and runDecomposition; it reads the preview model and
		// decomposeEntry when it runs, returns false doing nothing when no entry is set, and
		// otherwise always stores a result, which is null when no geometry is available.
		Model model = this.preview.getModelInstance().getInternalModelIfLoaded();
		GeometryData geom = getCachedGeometry(model);
		CollisionEntry selected = decomposeEntry;
		if (selected == null) return false;
		ConvexDecomposition decomposedModel = null;
		if (geom != null) {
			// VHACD settings win when both are present; applyValues keeps only one of the two,
			// clearing the other when the library in the combo changes.
			ConvexDecomposition.VHACD vhacd = (ConvexDecomposition.VHACD) selected.descriptor.getProperty(ColliderShape.ShapeProperty.vhacd);
			ConvexDecomposition.HACD hacd = (ConvexDecomposition.HACD) selected.descriptor.getProperty(ColliderShape.ShapeProperty.hacd);
			if (vhacd != null) {
				decomposedModel = PhysicWorld.convexDecomposition(geom, vhacd);
			} else {
				decomposedModel = PhysicWorld.convexDecomposition(geom, hacd);
			}
		}
		//save decomposed model
		selected.setDecomposition(decomposedModel);
		// Rebuilding the physics shapes and pushing values to the widgets after storing the result
		// lets the preview and the decomposition panels show the new hulls.
		context.selection.updatePhysicsShapes();
		//update ui with the decomposition result
		applyValues(ApplyMode.uiFromValues);
		return true;
	});
	
	/**
	 * Loads a collision job into the panel. The first time a CollisionSettings is seen it has no
	 * selection, so a group is built from copy() of each of its entries and kept on the settings;
	 * later calls with the same settings reuse that group. The group's panel is pointed here
	 * because PreviewCallback reaches the selected shape through it.
	 */
	final void setContext(CollisionSettings context) {
		this.context = context;
		if (context.selection == null) {
			Array<CollisionEntry> newEntries = new Array<>();
			if (context.entries != null) {
				for (ColliderShape d : context.entries) newEntries.add(new CollisionEntry(d.copy()));
			}
			context.selection = new CollisionGroup(newEntries);
		}
		context.selection.panel = this;
		// clearState drops geometry and selection left from a previous context before anything new
		// is shown; skeleton state and the animation combo stay off until the new model reports a
		// skeleton.
		clearState();
		hasSkeleton = false;
		animCombo.setVisible(false);
		gameObjectLabel.setTextObject(context.context);
		//create new model for preview
		ModelInstance model = null;
		// The preview gets a fresh ModelInstance from the game object's source model, or, when the
		// instance was made from another instance, from that instance's source; without either,
		// the preview runs with no model and the type choices that need one are left out.
		if (context.context != null) {
			ModelInstance modelInstance = context.context.getModelInstance();
			if (modelInstance != null) {
				AsyncModel asyncModel = modelInstance.getFromModel();
				if (asyncModel == null && modelInstance.isCreatedFromInstance()) {
					asyncModel = modelInstance.getFromInstance().getFromModel();
				}
				if (asyncModel != null) {
					RenderOptions options = new RenderOptions();
					options.setLights(modelEditor.getWorldModel().getLights());
					model = new ModelInstance();
					model.instanciate(asyncModel, true, true, true);
					model.renderOptions = options;
				}
			}
		}
		preview.init(application, model);
		preview.resetView();
		//init selection
		resetSelection();
		clearSyncBv();
		compoundCheck.setSelected(context.selection.isCompound());
		refreshShapeList();
		refreshTypeChoices();
		if (context.selection.size() > 0) {
			setSelectedShape(context.selection.first());
		} else {
			refreshTypeSelection();
		}
		// Mass decides the dynamic check only while dynamics are allowed; mass 0 means static, so
		// a mass of 2.5 checks it and 0 clears it.
		if (dynamicCheck.isEnabled()) {
			boolean dynamic = context.selection.getMass() != 0;
			dynamicCheck.setSelected(dynamic);
		}
		// refreshMassFields then sets the group's mass to 0 whenever the check ends up unchecked.
		refreshMassFields();
		if (model != null) {
			// Runs once the preview model is loaded; hasSkeleton and the animation list are set
			// only here, so until then the panel treats the model as having no skeleton.
			model.onLoad(elem -> {
				ModelInstance instance = (ModelInstance) elem;
				Model m = instance.getInternalModelIfLoaded();
				boolean isSkeleton = m.skeleton != null;
				hasSkeleton = isSkeleton;
				animCombo.setVisible(isSkeleton);
				//move model origin to "feet"
				Utils.moveToOrigin(instance.getModel(), Utils.BoxPosition.BottomCenter, projectSettings.isZUp());
				instance.getTransform(transform);
				if (isSkeleton) {
					// The preview model's skeleton is replaced with duplicate() before animations
					// are loaded into it and played from the animation combo.
					m.skeleton = m.skeleton.duplicate();
					AsyncModel newModel = instance.getFromModel();
					ModelAsset2 asset = modelEditor.findModel(newModel);
					modelEditor.getHistory().loadAnimations(asset, m, new ValidCallback() {
						@Override public void onValid(Object data) {
							animCombo.setElements(GraphPanel.getSkelAnimations(m, false));
						}
					});
				}
				//apply shape once the model is loaded
				applyShape();
			});
		}
		// Any change in the HACD or VHACD settings panels pulls widget values into the selected
		// entry; for a decomposition entry this clears the result and schedules the decomposition
		// task again.
		ChangeListener listener = event -> applyValues(ApplyMode.valuesFromUi);
		hacdPanel.init(modelEditor, listener);
		vhacdPanel.init(modelEditor, listener);
	}
	
	/**
	 * Empties the panel with settings whose fields are all null, so setContext builds an empty
	 * group and no preview model, then passes this panel to the editor's setSelection.
	 */
	public void onExitScreen() {
		setContext(new CollisionSettings(null, null, null));
		modelEditor.setSelection(this);
	}
	
	private void setAnimations(Model m) { animCombo.setElements(GraphPanel.getSkelAnimations(m, false)); }
	final boolean isSkinned() { return hasSkeleton; }

	/**
	 * Each frame, when the group reports values synced from the physics world the widgets are
	 * refreshed from the entry, and the preview highlights the selected entry's compound child, or
	 * nothing with -1.
	 */
	@Override public void update(UI ui, long elapsedMillis) {
		super.update(ui, elapsedMillis);
		if (context.selection.syncFromWorld()) applyValues(ApplyMode.uiFromValues);
		int highlightIndex = -1;		//-1 when nothing is selected
		CollisionEntry selected;
		if ((selected = selectedShape) != null) highlightIndex = selected.getChildIndex();
		preview.setHighlightCompoundChild(highlightIndex);
	}

	private ModelInstance getModelInstance() { return preview.getModelInstance(); }
	private PhysicWorld getPhysic() { return preview.getPhysic(); }
	/**
	 * Rebuilds the rigid body after the type combo, compound mode or selection changes. The chosen
	 * type decides the selected entry's fate: None removes it, the same shape type keeps it and
	 * refreshes the widgets, and any other type replaces it with a new entry filled from defaults.
	 * Returns early with nothing rebuilt when the preview has no physics world, or with the body
	 * detached when a skinned compound has no joint chosen.
	 */
	private void applyShape() {
		PhysicWorld physic = preview.getPhysic();
		ModelInstance model = preview.getModelInstance();
		if (physic == null) return;
		//create rigid-body for collision-shape
		boolean compoundEnabled = context.selection.isCompound();
		// createRigidBody runs after applyTransform, so the preview model carries its captured
		// transform when the body is made.
		applyTransform();
		RigidBody body = context.selection.createRigidBody();
		CollisionShapeType type = typeCombo.getSelectedElement();
		refreshFieldVisibility();
		//mesh and no-shape can't be dynamic
		boolean allowDynamic = !compoundEnabled && type != CollisionShapeType.Mesh && type != CollisionShapeType.None;
		dynamicCheck.setEnabled(allowDynamic);
		refreshMassFields();
		int renderMode;
		//render properties
		if (compoundEnabled && hasSkeleton) {
			//compound joint selection
			preview.setJointListener(this);
			// Skinned compound mode draws the model transparent with an extra mode bit and lets
			// the preview pick joints through this panel's JointSelection callbacks.
			renderMode = RenderMode.Transparent.mode | 0x2000;
			// No joint picked yet: hide the type controls, show the red joint prompt and detach
			// the body; nothing more is rebuilt until select() sets a joint.
			if (getSelected() == null) {
				preview.attachRigidBody(null);
				typeLabel.setVisible(false);
				typeCombo.setVisible(false);
				jointLabel.setVisible(true);
				jointLabel.setColor(Color4.RED);
				return;
			}
		} else {
			//compound non-skin or single shape
			renderMode = RenderMode.Solid.mode;
			preview.setJointListener(null);
		}
		if (model != null) model.renderOptions.setRenderMode(renderMode);
		boolean addedNew = false, updateTypes = false;
		CollisionEntry selected = selectedShape;
		// None removes the selected entry; remove is called even when nothing is selected, and the
		// list is refreshed either way.
		if (type == CollisionShapeType.None) {
			context.selection.remove(selected);
			refreshShapeList();
			setSelectedShape(null);
		} else {
			ColliderShape.ShapeType shapeType;
			// Maps the combo choice to a descriptor type; any value outside these seven throws,
			// while None was handled above.
			switch (type) {
				case Box -> shapeType = ColliderShape.ShapeType.box;
				case Sphere -> shapeType = ColliderShape.ShapeType.sphere;
				case Cylinder -> shapeType = ColliderShape.ShapeType.cylinder;
				case Capsule -> shapeType = ColliderShape.ShapeType.capsule;
				case ConvexHull -> shapeType = ColliderShape.ShapeType.convexHull;
				case Mesh -> {
					shapeType = ColliderShape.ShapeType.mesh;
					//mesh shapes are static
					dynamicCheck.setSelected(false);
				}
				case ConvexDecomposition -> shapeType = ColliderShape.ShapeType.convexDecomposition;
				default -> throw new IllegalStateException();
			}
			// Same descriptor type: keep the entry and only refresh the widgets. Otherwise a new
			// entry of the new type, bound to the selected joint name, replaces the selected one;
			// with no selection it is simply added, which is how the add menu creates shapes.
			if (selected != null && selected.descriptor.getType() == shapeType) {
				updateTypes = true;
			} else {
				CollisionEntry newShape = new CollisionEntry(shapeType, getSelected());
				addedNew = true;
				context.selection.remove(selected);
				context.selection.add(newShape);
				selectedShape = newShape;
				refreshShapeList();
			}
		}
		// A new entry first takes default values fitted to the model, then shows them; the default
		// fit is deferred through onLoad while a preview model exists.
		if (addedNew) {
			applyValues(ApplyMode.valuesFromDefault);
			updateTypes = true;
		}
		if (updateTypes) applyValues(ApplyMode.uiFromValues);
		// stopEditing unchecks edit values and removes the preview edit callback, so edits never
		// carry over to a changed shape.
		stopEditing();
		// Sync with the bounding volume is cleared for a single shape; compound mode keeps it.
		if (!compoundEnabled) clearSyncBv();
		context.selection.rebuildShape();
		//attach/detach rigidbody
		boolean hasRBShape = body.getCollisionShape() != null;
		if (hasRBShape) {
			preview.attachRigidBody(body);
		} else {
			preview.attachRigidBody(null);
		}
	}

	/**
	 * Re-reads the group into the widgets in the same order as the end of setContext, without
	 * touching the preview model.
	 */
	private void syncFromContext() {
		resetSelection();
		clearSyncBv();
		compoundCheck.setSelected(context.selection.isCompound());
		refreshShapeList();
		refreshTypeChoices();
		if (context.selection.size() > 0) {
			setSelectedShape(context.selection.first());		//select first shape
		} else {
			refreshTypeSelection();		//reset to None type
		}
		if (dynamicCheck.isEnabled()) {
			boolean dynamic = context.selection.getMass() != 0;
			dynamicCheck.setSelected(dynamic);
		}
		refreshMassFields();
	}
	
	/**
	 * Fills the type combo from the compound check rather than from the group, which is how a
	 * click on that check reaches the group. Compound offers None and the four primitives; a
	 * single shape with a preview model offers every type; without a model ConvexDecomposition is
	 * left out.
	 */
	private void refreshTypeChoices() {
		//fill with choices
		boolean compoundEnabled = compoundCheck.isSelected();
		if (compoundEnabled) {
			typeCombo.setElements(new CollisionShapeType[]{CollisionShapeType.None, CollisionShapeType.Box, CollisionShapeType.Sphere, CollisionShapeType.Cylinder, CollisionShapeType.Capsule});
		} else if (preview.getModelInstance() != null) {
			typeCombo.setElements(CollisionShapeType.values());
		} else {
			typeCombo.setElements(new CollisionShapeType[]{CollisionShapeType.None, CollisionShapeType.Box, CollisionShapeType.Sphere, CollisionShapeType.Cylinder, CollisionShapeType.Capsule, CollisionShapeType.ConvexHull, CollisionShapeType.Mesh});
		}
		//hide/show shape fields if compound or not
		boolean skinnedAndCompound = compoundEnabled && !hasSkeleton;
		shapeCombo.setVisible(skinnedAndCompound);
		shapeLabel.setVisible(skinnedAndCompound);
		//compound setting changed
		if (context.selection.isCompound() != compoundEnabled) {
			boolean updated = context.selection.setCompound(compoundEnabled);
			if (updated) refreshShapeList();
			if (context.selection.size() > 0) {
				setSelectedShape(context.selection.first());
			} else {
				resetSelection();
			}
			if (updated) applyShape();
		}
	}

	/**
	 * The first element is null so the user can choose no shape; capacity is size + 1 to hold it,
	 * so 3 entries give 4 elements.
	 */
	private void refreshShapeList() {
		Array<CollisionEntry> array;
		//start with Null/no-shape
		array = new Array<>(1 + context.selection.size());
		array.add(null);
		context.selection.copyEntriesTo(array);
		shapeCombo.setElements(array);
		CollisionEntry entry = selectedShape;
		shapeCombo.setSelectedElement(entry);
	}

	/**
	 * Selects the type matching the selected entry's descriptor, or None with no entry, then stops
	 * editing and pushes the entry's values to the widgets; descriptor types outside the seven
	 * cases leave the type combo as it was.
	 */
	private void refreshTypeSelection() {
		CollisionEntry entry = selectedShape;
		shapeCombo.setSelectedElement(entry);
		if (entry != null) {
			switch (entry.descriptor.getType()) {
				case box -> typeCombo.setSelectedElement(CollisionShapeType.Box);
				case sphere -> typeCombo.setSelectedElement(CollisionShapeType.Sphere);
				case cylinder -> typeCombo.setSelectedElement(CollisionShapeType.Cylinder);
				case capsule -> typeCombo.setSelectedElement(CollisionShapeType.Capsule);
				case convexHull -> typeCombo.setSelectedElement(CollisionShapeType.ConvexHull);
				case mesh -> typeCombo.setSelectedElement(CollisionShapeType.Mesh);
				case convexDecomposition -> typeCombo.setSelectedElement(CollisionShapeType.ConvexDecomposition);
				default -> {
				}
			}
		} else {
			typeCombo.setSelectedElement(CollisionShapeType.None);
		}
		stopEditing();
		applyValues(ApplyMode.uiFromValues);
	}

	/**
	 * Shows only the widgets for the selected type after hiding them all. Size, radius and center
	 * fields are editable only with edit values checked; primitive panels, restore and edit values
	 * are enabled for compounds or static bodies, and sync is enabled for compounds or when not
	 * editing.
	 */
	private void refreshFieldVisibility() {
		hideAllPanels();
		boolean compoundEnabled = context.selection.isCompound();
		boolean isBoneCompound = compoundEnabled && hasSkeleton;
		boolean hasModel = preview.getModelInstance() != null;
		// The sync label depends on whether shapes follow joints or the whole model; in skinned
		// compound mode the sync check is shown whenever a model exists, even for type None.
		syncBvCheck.setTextObject(isBoneCompound ? EditorText.syncBvWithSkeleton : EditorText.syncBvWithModel);
		if (isBoneCompound) {
			syncBvCheck.setVisible(hasModel);
		}
		CollisionShapeType type = typeCombo.getSelectedElement();
		boolean dynamic = context.selection.isDynamic();
		boolean editing = editValuesCheck.isSelected();
		jointOrientCheck.setVisible(editing && isBoneCompound);
		switch (type) {
			case None -> {
			}
			case Box -> {
				boxPanel.setEnabled(compoundEnabled || !dynamic);
				boxPanel.setVisible(true);
				boxWidthField.setEditable(editing);
				boxHeightField.setEditable(editing);
				boxDepthField.setEditable(editing);
				boxCenterField.setEditable(editing);
				restoreLabel.setEnabled(compoundEnabled || !dynamic);
				restoreLabel.setVisible(true);
				editValuesCheck.setVisible(true);
				syncBvCheck.setVisible(hasModel);
				editValuesCheck.setEnabled(compoundEnabled || !dynamic);
				syncBvCheck.setEnabled(compoundEnabled || !editing);
			}
			case Sphere -> {
				spherePanel.setEnabled(compoundEnabled || !dynamic);
				spherePanel.setVisible(true);
				sphereRadiusField.setEditable(editing);
				sphereCenterField.setEditable(editing);
				restoreLabel.setEnabled(compoundEnabled || !dynamic);
				restoreLabel.setVisible(true);
				editValuesCheck.setVisible(true);
				syncBvCheck.setVisible(hasModel);
				editValuesCheck.setEnabled(compoundEnabled || !dynamic);
				syncBvCheck.setEnabled(compoundEnabled || !editing);
			}
			case Cylinder, Capsule -> {
				cylinderPanel.setEnabled(compoundEnabled || !dynamic);
				cylinderPanel.setVisible(true);
				cylinderRadiusField.setEditable(editing);
				cylinderHeightField.setEditable(editing);
				cylinderCenterField.setEditable(editing);
				// Rotate is shown only while editing, matching updateEditCallback, which creates
				// the rotate callback only for cylinders and capsules.
				rotateLabel.setVisible(editing);
				restoreLabel.setEnabled(compoundEnabled || !dynamic);
				restoreLabel.setVisible(true);
				editValuesCheck.setVisible(true);
				syncBvCheck.setVisible(hasModel);
				editValuesCheck.setEnabled(compoundEnabled || !dynamic);
				syncBvCheck.setEnabled(compoundEnabled || !editing);
			}
			case ConvexHull, Mesh -> {
				// Without a preview model the game object source is disabled and the imported
				// source is selected instead.
				fromGameObjectRadio.setEnabled(hasModel);
				if (!hasModel) fromImportedRadio.setSelected(true);

				meshPanel.setVisible(true);
				// Export and the decimator apply to model geometry; import and the imported file
				// name apply to the imported source.
				boolean isModel = fromGameObjectRadio.isSelected();
				exportLabel.setVisible(isModel);
				decimatorLabel.setVisible(isModel);
				decimatorSlider.setVisible(isModel);
				importLabel.setVisible(!isModel);
				importNameLabel.setVisible(!isModel);
			}
			case ConvexDecomposition -> {
				convexDecompPanel.setVisible(true);
				ConvexDecompKind decompKind = convexDecompCombo.getSelectedElement();
				// VHACD shows its panel, and any other choice shows HACD; both paths return early
				// after setting the hints label as the other types do.
				switch (decompKind) {
					case VHACD -> {
						vhacdPanel.setVisible(true);
						hintsLabel.setVisible(editing);
						return;
					}
				}
				hacdPanel.setVisible(true);
				hintsLabel.setVisible(editing);
				return;
			}
		}
		hintsLabel.setVisible(editing);
	}

	/**
	 * Hides every type-specific widget and shows the type label and combo again, which applyShape
	 * hides while waiting for a joint.
	 */
	private void hideAllPanels () {
		boxPanel.setVisible(false);
		spherePanel.setVisible(false);
		cylinderPanel.setVisible(false);
		meshPanel.setVisible(false);
		convexDecompPanel.setVisible(false);
		hacdPanel.setVisible(false);
		vhacdPanel.setVisible(false);
		editValuesCheck.setVisible(false);
		syncBvCheck.setVisible(false);
		restoreLabel.setVisible(false);
		jointLabel.setVisible(false);
		typeLabel.setVisible(true);
		typeCombo.setVisible(true);
		hintsLabel.setVisible(false);
		jointOrientCheck.setVisible(false);
	}
	
	/**
	 * Keeps the mass field in step with the dynamic check. A disabled check is forced off; when
	 * off, the group's mass is set to 0 and the field shows 0.0, and when on, the field shows the
	 * group's mass. The field is rewritten only if its parsed value differs, so text 5 with the
	 * check off becomes 0.0. The mass tab, index 1, is enabled only while dynamics are allowed.
	 */
	private void refreshMassFields() {
		if (!dynamicCheck.isEnabled()) dynamicCheck.setSelected(false);
		boolean dynamic = dynamicCheck.isSelected();
		float mass = 0;
		if (dynamic) {
			mass = context.selection.getMass();
		} else {
			context.selection.setMass(0);
		}
		float textMass = massField.getTextAsFloatOrSet(mass);
		if (textMass != mass) massField.setText(Float.toString(mass));
		massField.setEnabled(dynamic);
		massLabel.setEnabled(dynamic);
		tabs.getTab(1).setEnabled(dynamicCheck.isEnabled());
	}
	
	/**UI*/
	//edit panel fields/call-back methods
	private void updateEditCallback() {
		// Fields are refreshed first so editability matches the check; the preview gets a
		// PreviewCallback only while editing, and a rotate callback exists only for cylinders and
		// capsules, so the rotate label does nothing for other types.
		boolean edit = editValuesCheck.isSelected();
		refreshFieldVisibility();
		preview.setEditCallback(edit ? new PreviewCallback() : null);
		editCallback = null;
		if (edit) {
			CollisionShapeType type = typeCombo.getSelectedElement();
			switch (type) {
				case Cylinder, Capsule -> editCallback = new EditCallback();
			}
		}
	}
	
	/**
	 * Unchecks edit values and clears both callbacks; called whenever the type, the selection or
	 * the values shown change.
	 */
	private void stopEditing() {
		editValuesCheck.setSelected(false);
		updateEditCallback();
	}
	
	/**
	 * The sync check's state is stored as the group's dynamic flag. Turning it on for a single
	 * shape refits the entry to model defaults and shows them; for compounds only visibility
	 * changes.
	 */
	private void onSyncBvChanged() {
		boolean syncBv = syncBvCheck.isSelected();
		context.selection.setDynamic(syncBv);
		refreshFieldVisibility();
		if (syncBv && !context.selection.isCompound()) {
			applyValues(ApplyMode.valuesFromDefault);
			applyValues(ApplyMode.uiFromValues);
		}
	}
	
	private void clearSyncBv() { syncBvCheck.setSelected(false); }

	private void applyDefaults() { applyValues(ApplyMode.valuesFromDefault); }
	
	private void pullUiValues() { applyValues(ApplyMode.valuesFromUi); }
	
	private void pushUiValues() { applyValues(ApplyMode.uiFromValues); }

	/**
	 * Direction of applyValues: defaults computed from the model into the entry, widgets into the
	 * entry, or entry into widgets.
	 */
	enum ApplyMode {
		valuesFromDefault,
		valuesFromUi,
		uiFromValues
	}
	
	/**
	 * apply values(from default, or from UI , or apply values to UI)
	 * applying UI values always push changes to entry/selection & notify modified
	 * uiFromValues should not notify modified */
	private void applyValues(ApplyMode applyMode) {
		CollisionEntry entry;
		// With no selected entry only the type combo is reset to None; nothing is written.
		if ((entry = selectedShape) == null) {
			typeCombo.setSelectedElement(CollisionShapeType.None);		//reset to none
			return;
		}
		// The work is wrapped in a load listener so fitting can wait for the preview model; it
		// receives the instance, which is null when there is no model.
		OnLoadListener nextFrameCallback = instance -> {
			ApplyMode mode = applyMode;
			ModelInstance modelInstance = (ModelInstance) instance;
			Model modelGeom = null;
			//use to calculate transform and fit shape
			if (modelInstance != null && (mode == ApplyMode.valuesFromDefault || mode == ApplyMode.valuesFromUi
					&& (entry.descriptor.getType() == ColliderShape.ShapeType.mesh ||
					entry.descriptor.getType() == ColliderShape.ShapeType.convexHull))) {
				modelGeom = modelInstance.getInternalModelIfLoaded();
			}
			// Defaults start from a reset axis, undoing turns made with the rotate action.
			if (mode == ApplyMode.valuesFromDefault) entry.descriptor.resetAxis();
			switch (entry.descriptor.getType()) {
				case box -> {
					boolean notifyRebuild = false;
					boolean notifySync = false;
					switch (mode) {
						case valuesFromDefault -> {
							// modelGeom is null here when there is no preview model, so the fit
							// then has no geometry to use.
							entry.descriptor.fitToModel(modelGeom);
							notifyRebuild = notifySync = true;
						}
						case valuesFromUi -> {
							//notify changed
							Vec3 pos = new Vec3().set(boxCenterField.getVector());
							Vec3 size = new Vec3();
							// Each size field falls back to the matching component of the fresh
							// Vec3, while radius and height fields fall back to 1.
							size.set(boxWidthField.getTextAsFloatOrSet(size.x), boxHeightField.getTextAsFloatOrSet(size.y), boxDepthField.getTextAsFloatOrSet(size.z));
							entry.descriptor.setProperty(ColliderShape.ShapeProperty.size, size);
							entry.descriptor.getCenter().set(pos);
							notifyRebuild = notifySync = true;
						}
						case uiFromValues -> {
							Vec3 size = (Vec3) entry.descriptor.getProperty(ColliderShape.ShapeProperty.size);
							// scaleVec is borrowed as scratch for the center before it is copied
							// into the field's vector.
							Vec3 center = scaleVec.set(entry.descriptor.getCenter());
							boxWidthField.setText(Float.toString(size.x));
							boxHeightField.setText(Float.toString(size.y));
							boxDepthField.setText(Float.toString(size.z));
							boxCenterField.getVector().set(center);
							// onExternalSet is called after writing into getVector() so the field
							// shows the new vector.
							boxCenterField.onExternalSet();
						}
					}
					// Only defaults and widget input set these flags, so filling widgets from
					// values never marks the group dirty; both flags are always set together.
					if (notifyRebuild || notifySync) {
						if (notifyRebuild) context.selection.updatePhysicsShapes();
						if (notifySync) context.selection.syncTransforms();
						context.selection.markDirty();
					}
				}
				case sphere -> {
					boolean notifyRebuild = false;
					boolean notifySync = false;
					switch (mode) {
						case valuesFromDefault -> {
							entry.descriptor.fitToModel(modelGeom);
							notifyRebuild = notifySync = true;
						}
						case valuesFromUi -> {
							//notify changed
							Vec3 pos = new Vec3().set(sphereCenterField.getVector());
							float radius = sphereRadiusField.getTextAsFloatOrSet(1f);
							entry.descriptor.setProperty(ColliderShape.ShapeProperty.radius, radius);
							entry.descriptor.getCenter().set(pos);
							notifyRebuild = notifySync = true;
						}
						case uiFromValues -> {
							float radius = (Float) entry.descriptor.getProperty(ColliderShape.ShapeProperty.radius);
							Vec3 center = scaleVec.set(entry.descriptor.getCenter());
							sphereRadiusField.setText(Float.toString(radius));
							sphereCenterField.getVector().set(center);
							sphereCenterField.onExternalSet();
						}
					}
					if (notifyRebuild || notifySync) {
						if (notifyRebuild) context.selection.updatePhysicsShapes();
						if (notifySync) context.selection.syncTransforms();
						context.selection.markDirty();
					}
				}
				case cylinder -> {
					boolean notifyRebuild = false;
					boolean notifySync = false;
					switch (mode) {
						case valuesFromDefault -> {
							entry.descriptor.fitToModel(modelGeom);
							notifyRebuild = notifySync = true;
						}
						case valuesFromUi -> {
							//notify changed
							Vec3 pos = new Vec3().set(cylinderCenterField.getVector());
							float radius = cylinderRadiusField.getTextAsFloatOrSet(1f);
							float height = cylinderHeightField.getTextAsFloatOrSet(1f);
							entry.descriptor.setProperty(ColliderShape.ShapeProperty.radius, radius);
							entry.descriptor.setProperty(ColliderShape.ShapeProperty.height, height);
							entry.descriptor.getCenter().set(pos);
							notifyRebuild = notifySync = true;
						}
						case uiFromValues -> {
							float radius = (Float) entry.descriptor.getProperty(ColliderShape.ShapeProperty.radius);
							float height = (Float) entry.descriptor.getProperty(ColliderShape.ShapeProperty.height);
							Vec3 center = scaleVec.set(entry.descriptor.getCenter());
							cylinderRadiusField.setText(Float.toString(radius));
							cylinderHeightField.setText(Float.toString(height));
							cylinderCenterField.getVector().set(center);
							cylinderCenterField.onExternalSet();
						}
					}
					if (notifyRebuild || notifySync) {
						if (notifyRebuild) context.selection.updatePhysicsShapes();
						if (notifySync) context.selection.syncTransforms();
						context.selection.markDirty();
					}
				}
				case capsule -> {
					boolean notifyRebuild = false;
					boolean notifySync = false;
					switch (mode) {
						case valuesFromDefault -> {
							entry.descriptor.fitToModel(modelGeom);
							notifyRebuild = notifySync = true;
						}
						// Capsules share the cylinder widgets for radius, height and center.
						case valuesFromUi -> {
							//notify changed
							Vec3 pos = new Vec3().set(cylinderCenterField.getVector());
							float radius = cylinderRadiusField.getTextAsFloatOrSet(1f);
							float height = cylinderHeightField.getTextAsFloatOrSet(1f);
							entry.descriptor.setProperty(ColliderShape.ShapeProperty.radius, radius);
							entry.descriptor.setProperty(ColliderShape.ShapeProperty.height, height);
							entry.descriptor.getCenter().set(pos);
							notifyRebuild = notifySync = true;
						}
						case uiFromValues -> {
							float radius = (Float) entry.descriptor.getProperty(ColliderShape.ShapeProperty.radius);
							float height = (Float) entry.descriptor.getProperty(ColliderShape.ShapeProperty.height);
							Vec3 center = scaleVec.set(entry.descriptor.getCenter());
							cylinderRadiusField.setText(Float.toString(radius));
							cylinderHeightField.setText(Float.toString(height));
							cylinderCenterField.getVector().set(center);
							cylinderCenterField.onExternalSet();
						}
					}
					if (notifyRebuild || notifySync) {
						if (notifyRebuild) context.selection.updatePhysicsShapes();
						if (notifySync) context.selection.syncTransforms();
						context.selection.markDirty();
					}
				}
				case convexHull -> {
					boolean notifyRebuild = false;
					boolean notifySync = false;
					switch (mode) {
						case valuesFromDefault -> {
							Vec3Array points = null;
							//generate hull points
							GeometryData geom = selectGeometry(modelGeom);
							if (geom != null) {
								// getHullPoints picks the geometry again from the same modelGeom
								// and radio, so it uses the same source as the check above.
								points = getHullPoints(modelGeom);
							}
							entry.descriptor.setProperty(ColliderShape.ShapeProperty.points, points);
							entry.descriptor.getCenter().set(new Vec3());
							notifyRebuild = notifySync = true;
						}
						// Hull and mesh entries have no editable fields, so widget input changes
						// nothing.
						case valuesFromUi -> {
						}
						case uiFromValues -> {
							Vec3Array points = (Vec3Array) entry.descriptor.getProperty(ColliderShape.ShapeProperty.points);
							if (points != null) {
								int numPoints = points.length;
								resultLabel.setText(EditorText.resultPointx.format(numPoints));
							} else {
								resultLabel.setText(null);
							}
						}
					}
					if (notifyRebuild || notifySync) {
						if (notifyRebuild) context.selection.updatePhysicsShapes();
						if (notifySync) context.selection.syncTransforms();
						context.selection.markDirty();
					}
				}
				case mesh -> {
					boolean notifyRebuild = false;
					boolean notifySync = false;
					switch (mode) {
						case valuesFromDefault -> {
							//decimate mesh
							GeometryData geom = decimateGeometry(modelGeom);
							//add triangle-mesh shape
							entry.descriptor.setProperty(ColliderShape.ShapeProperty.geometry, geom);
							entry.descriptor.getCenter().set(new Vec3());
							notifyRebuild = notifySync = true;
						}
						case valuesFromUi -> {
						}
						case uiFromValues -> {
							GeometryData data = (GeometryData) entry.descriptor.getProperty(ColliderShape.ShapeProperty.geometry);
							if (data != null) {
								// Mesh results are shown as vertex counts, with the same text used
								// for hull points.
								int numVertices = data.getVertices().getNumVertices();
								resultLabel.setText(EditorText.resultPointx.format(numVertices));
							} else {
								resultLabel.setText(null);
							}
						}
					}
					if (notifyRebuild || notifySync) {
						if (notifyRebuild) context.selection.updatePhysicsShapes();
						if (notifySync) context.selection.syncTransforms();
						context.selection.markDirty();
					}
				}
				case convexDecomposition -> {
					boolean notifyRebuild = false;
					boolean notifySync = false;
					// The library comes from the decomposition combo, not from the entry.
					ConvexDecompKind kind = convexDecompCombo.getSelectedElement();
					switch (kind) {
						case VHACD -> {
							//update type
							if (entry.descriptor.getProperty(ColliderShape.ShapeProperty.vhacd) == null) {
								entry.descriptor.setProperty(ColliderShape.ShapeProperty.hacd, null);
								mode = ApplyMode.valuesFromDefault;
							}
							switch (mode) {
								case valuesFromDefault -> {
									//generate default settings
									ConvexDecomposition.VHACD settings = new ConvexDecomposition.VHACD();
									entry.descriptor.setProperty(ColliderShape.ShapeProperty.vhacd, settings);
									entry.setDecomposition((ConvexDecomposition) null);		// set later
									entry.descriptor.getCenter().set(new Vec3());
									notifyRebuild = notifySync = true;
								}
								case valuesFromUi -> {
									//load settings from widgets
									ConvexDecomposition.VHACD settings;
									settings = (ConvexDecomposition.VHACD) entry.descriptor.getProperty(ColliderShape.ShapeProperty.vhacd);
									// loadFromPanel fills the stored settings object from the
									// widgets; the old decomposition is cleared so the scheduled
									// task computes a new one.
									vhacdPanel.loadFromPanel(settings);
									//write back and force decompose
									entry.descriptor.setProperty(ColliderShape.ShapeProperty.vhacd, settings);
									entry.setDecomposition((ConvexDecomposition) null);		//recalculated later
									notifyRebuild = notifySync = true;
								}
								case uiFromValues -> {
									ConvexDecomposition.VHACD settings = (ConvexDecomposition.VHACD) entry.descriptor.getProperty(ColliderShape.ShapeProperty.vhacd);
									ConvexDecomposition decompedModel = entry.getDecomposition();
									vhacdPanel.showSettings(settings, decompedModel);
								}
							}
						}
						// Any library other than VHACD is handled as HACD, with the same switch
						// rule as above.
						default -> {
							//update type
							if (entry.descriptor.getProperty(ColliderShape.ShapeProperty.hacd) == null) {
								entry.descriptor.setProperty(ColliderShape.ShapeProperty.vhacd, null);
								mode = ApplyMode.valuesFromDefault;
							}
							switch (mode) {
								case valuesFromDefault -> {
									//generate default settings
									ConvexDecomposition.HACD settings = new ConvexDecomposition.HACD();
									entry.descriptor.setProperty(ColliderShape.ShapeProperty.hacd, settings);
									entry.setDecomposition((ConvexDecomposition) null);		//recalculated later
									entry.descriptor.getCenter().set(new Vec3());
									notifyRebuild = notifySync = true;
								}
								case valuesFromUi -> {
									//load settings from widgets
									ConvexDecomposition.HACD settings = null;
									settings = (ConvexDecomposition.HACD) entry.descriptor.getProperty(ColliderShape.ShapeProperty.hacd);
									hacdPanel.loadFromPanel(settings);
									//write back and force decompose
									entry.descriptor.setProperty(ColliderShape.ShapeProperty.hacd, settings);
									entry.setDecomposition((ConvexDecomposition) null);		//recalculated later
									notifyRebuild = notifySync = true;
								}
								case uiFromValues -> {
									ConvexDecomposition.HACD settings = (ConvexDecomposition.HACD) entry.descriptor.getProperty(ColliderShape.ShapeProperty.hacd);
									ConvexDecomposition decompedModel = entry.getDecomposition();
									hacdPanel.showSettings(settings, decompedModel);

								}
							}
						}
					}
					if (notifyRebuild || notifySync) {
						// After the physics shapes are rebuilt the decomposition task is queued
						// for this entry; it stores the new result and pushes it to the widgets
						// when done.
						if (notifyRebuild) {
							context.selection.updatePhysicsShapes();
							//schedule decomposition to apply updated values
							if (entry.descriptor.getType() == ColliderShape.ShapeType.convexDecomposition) {
								decomposeEntry = entry;
								application.getTaskScheduler().schedule(decomposeTask);
							}
						}
						if (notifySync) context.selection.syncTransforms();
						context.selection.markDirty();
					}
				}
			}
		};
		ModelInstance modelInstance;
		// Defaults wait for the preview model to load so the fit has geometry; every other mode,
		// and defaults without a model, run at once with the possibly null instance.
		if ((modelInstance = preview.getModelInstance()) != null && applyMode == ApplyMode.valuesFromDefault) {
			modelInstance.onLoad(nextFrameCallback);
		} else {
			nextFrameCallback.onLoad(modelInstance);
		}
	}

	/**
	 * Decomposes the selected entry again with its current settings through the same task.
	 */
	private void runDecomposition() {
		decomposeEntry = selectedShape;
		application.getTaskScheduler().schedule(decomposeTask);
	}

	/**
	 * Reduces the chosen geometry to the slider's fraction of faces, at least 1: 0.25 of 1000
	 * faces asks for 250, and 0.0005 of 1000 truncates to 0 and is raised to 1. At 100%, or with
	 * no geometry, the source or null is returned unchanged.
	 */
	private GeometryData decimateGeometry(Model modelGeom) {
		GeometryData geom = null;
		geom = selectGeometry(modelGeom);
		if (geom != null) {
			float percent = decimatorSlider.getPercent();
			if (percent != 1) {
				int targetFaces = (int) (percent * geom.getFaceData().getNumFaces());
				targetFaces = MathFunc.max(targetFaces, 1);
				//decimate geometry
				GeometryData source = geom;
				geom = PhysicWorld.meshDecimator(source, targetFaces);
			}
		}
		return geom;
	}
	
	/**
	 * Builds hull points from the chosen geometry's positions; the flag passed to
	 * optimizeConvexHull is true when the decimator slider is below 50%.
	 */
	private Vec3Array getHullPoints(Model modelGeom) {
		GeometryData geom = selectGeometry(modelGeom);
		Vec3Array points = null;
		if (geom != null)  {
			points = PhysicWorld.optimizeConvexHull(geom.getVertices().positions, decimatorSlider.getPercent() < .5);
		}
		return points;
	}
	
	/**
	 * Chooses the preview model's geometry or the imported geometry by the source radio; either
	 * may be null.
	 */
	private GeometryData selectGeometry(Model modelGeom) {
		GeometryData geom;
		//GameObject selected
		if (fromGameObjectRadio.isSelected()) {
			geom = getCachedGeometry(modelGeom);
		} else {							//imported geometry
			geom = importedGeometry;
		}
		return geom;
	}
	
	/**
	 * Converts the model's last level of detail once, index 2 for a model with three levels, and
	 * reuses it until clearState; the model must not be null on the first call.
	 */
	private GeometryData getCachedGeometry(Model model) {
		if (cachedGeometry == null) {
			cachedGeometry = PhysicUtil.modelToGeometry(model, model.getNumLodLevels() - 1);
		}
		return cachedGeometry;
	}
	
	/**
	 * Opens a file dialog whose callback loads the chosen file into importedGeometry.
	 */
	private void openMeshFile() {
		this.application.getDialogs().openFile(new ImportMeshCallback(this), EditorText.openColMesh);
	}

	/**
	 * Exports the group's current collision shape as an obj file; when the preview can't build a
	 * model for it, a message is shown instead.
	 */
	private void saveMeshFile() {
		CollisionShape shape = context.selection.getCollisionShape();
		Model meshData = preview.createShapeModel(shape);
		if (meshData == null) {
			application.getDialogs().showMessage(EditorText.collisionShapeNotAvailable);
			return;
		}
		application.getDialogs().saveFile(new ExportMeshCallback(this, meshData), EditorText.saveColMesh, "obj");
	}
	
	/**
	 * Handles escape in stages and returns true when it consumed the key: a preview action is
	 * cancelled first, then value editing stops, then unsaved changes open an exit prompt answered
	 * by ExitConfirmCallback. Only with nothing pending is cancel reported and false returned.
	 */
	public final boolean onEscape() {
		if (preview.cancelAction()) return true;
		if (editValuesCheck.isSelected()) {
			stopEditing();
			return true;
		}
		if (context.selection.isDirty()) {
			application.getDialogs().showDialogWithCallback(AssetPicker.exitCollisionEditor, new ExitConfirmCallback(this));
			return true;
		}
		notifyValid(false);
		return false;
	}

	/**
	 * Reports to the settings' holder, if any: true sends the group's descriptors, false sends the
	 * entries the job started with, or calls onCancel when it had none.
	 */
	void notifyValid(boolean value) {
		if (context.entriesHolder != null) {
			if (value) {
				context.entriesHolder.onValid(context.selection.getDescriptors());
			} else if (context.entries != null){
				//old entries unchanged
				context.entriesHolder.onValid(context.entries);
			} else {
				context.entriesHolder.onCancel();
			}
		}
	}

	/**Callbacks*/
	@Override public boolean preSelect(String name) {
		// Stores the candidate joint name and always accepts it.
		preSelected = name;
		return true;
	}
	@Override public String getPreSelected() { return preSelected; }
	/**
	 * Selects the entry bound to a joint name; null is refused and repeating the current name
	 * changes nothing. A joint without an entry selects no shape, so the type combo shows None and
	 * picking a type creates an entry bound to that joint.
	 */
	@Override public boolean select(String name) {
		if (name != null && !Objects.equals(selectedName, name)) {
			selectedName = name;
			CollisionEntry find = context.selection.findEntry(name);
			setSelectedShape(find);
		}
		return name != null;
	}
	@Override public String getSelected() { return selectedName; }
	/**
	 * A joint counts as assigned when an entry is bound to it.
	 */
	@Override public boolean isAssigned(String name) { return context.selection.findEntry(name) != null; }

	final CollisionEntry getSelectedShape() { return selectedShape; }
	
	/**
	 * Refreshes the type and widgets even when the entry is unchanged, which also stops editing.
	 */
	private void setSelectedShape(CollisionEntry entry) {
		//fill widgets/displays
		CollisionEntry old = selectedShape;
		if (old != entry) {
			selectedShape = entry;
		}
		refreshTypeSelection();
	}

	private void resetSelection () {
		selectedName = preSelected = null;
		setSelectedShape(null);
	}
	
	final boolean isEditingValues() { return editValuesCheck.isSelected(); }
	
	/**
	 * Restores the captured transform on the preview model, if there is one.
	 */
	final void applyTransform () {
		ModelInstance modelInstance;
		if ((modelInstance = preview.getModelInstance()) != null) modelInstance.setTransform(transform);
	}

	public CollisionSettings getContext() {
		return context;
	}
	
	/**
	 * Rotate action for cylinders and capsules: moves the selected entry's descriptor to its next
	 * axis, resyncs transforms and marks the group changed; it needs a selected shape.
	 */
	final class EditCallback {
		private void onApply() {
			CollisionEntry selectedShape = getSelectedShape();
			selectedShape.descriptor.nextAxis();
			context.selection.syncTransforms();
			context.selection.markDirty();
		}
	}
	
	/**
	 * Receives edit transforms from the preview and writes them to the selected entry; the shape
	 * is found through the group's panel link set in setContext.
	 */
	final class PreviewCallback implements CollisionPreviewPanel.PreviewListener {

		private ModelCollisionStudioPanel panel;
		
		PreviewCallback() { panel = ModelCollisionStudioPanel.this; }
		
		@Override public final CollisionShape getEditedShape() {
			CollisionEntry entry = panel.context.selection.panel.getSelectedShape();
			return entry == null ? null : entry.getShape();
		}

		@Override public final Transform getEditTransform(Transform outTransform) {
			// computeTransform is called with true here and with false when applying a position
			// below.
			return panel.context.selection.computeTransform(outTransform, true);
		}
		
		/**
		 * Applies a scale and a translation from the preview to the selected entry and mirrors the
		 * results into the widgets; scale is handled first because both steps borrow scaleVec.
		 */
		@Override public final void applyEditTransform(Transform off) {
			CollisionEntry selected = getSelectedShape();
			CollisionShape shape = getEditedShape();
			if (off.hasScale()) {
				switch (shape.getType()) {
					case box -> {
						Vec3 scale = panel.scaleVec;
						off.getScale(scale);
						Box box = panel.boxVolume;
						getEditedShape().getBox(box);
						// box.getSize writes the current box size into the descriptor's size
						// vector, which is then multiplied by the scale, so size 1,1,1 with scale
						// 2,1,1 becomes 2,1,1.
						Vec3 size = (Vec3) selected.descriptor.getProperty(ColliderShape.ShapeProperty.size);
						box.getSize(size);
						size.multiply(scale);
						panel.context.selection.updatePhysicsShapes();
						panel.context.selection.markDirty();
						panel.boxWidthField.setText(Float.toString(size.x));
						panel.boxHeightField.setText(Float.toString(size.y));
						panel.boxDepthField.setText(Float.toString(size.z));
					}
					case sphere -> {
						Vec3 scale = panel.scaleVec;
						off.getScale(scale);
						Sphere sphere = panel.sphereVolume;
						getEditedShape().getSphere(sphere);
						float radius = sphere.getRadius();
						// Radius scales by the mean of the three axes: radius 1 with scale 1,2,3
						// becomes 2.
						radius *= (scale.x + scale.y + scale.z) / 3f;
						selected.descriptor.setProperty(ColliderShape.ShapeProperty.radius, radius);
						panel.context.selection.updatePhysicsShapes();
						panel.context.selection.markDirty();
						panel.sphereRadiusField.setText(Float.toString(radius));
					}
					case cylinder -> {
						Vec3 scale = panel.scaleVec;
						off.getScale(scale);
						Cylinder cylinder = panel.cylinderVolume;
						getEditedShape().getCylinder(cylinder);
						float height = cylinder.getHeight();
						float radius = cylinder.getRadius();
						// Height follows Y and radius the mean of X and Z: radius 1, height 2 with
						// scale 3,0.5,1 gives radius 2, height 1.
						height *= scale.y;
						radius *= (scale.x + scale.z) / 2f;
						selected.descriptor.setProperty(ColliderShape.ShapeProperty.radius, radius);
						selected.descriptor.setProperty(ColliderShape.ShapeProperty.height, height);
						panel.context.selection.updatePhysicsShapes();
						panel.context.selection.markDirty();
						panel.cylinderRadiusField.setText(Float.toString(radius));
						panel.cylinderHeightField.setText(Float.toString(height));
					}
					case capsule -> {
						Vec3 scaleVec = panel.scaleVec;
						off.getScale(scaleVec);
						Capsule capsule = panel.capsuleVolume;
						getEditedShape().getCapsule(capsule);
						float radius = capsule.getRadius();
						float height = capsule.getHeight();
						// Radius scales like a cylinder's; height also loses 2·radius·(1−scaleY)
						// using the new radius and is clamped at 0. Radius 1, height 2 with scale
						// 1,0.5,1 gives radius 1 and height 2·0.5 − 2·1·0.5 = 0.
						radius *= (scaleVec.x + scaleVec.z) / 2f;
						height *= scaleVec.y;
						height -= 2 * radius * (1 - scaleVec.y);
						height = MathFunc.max(height, 0f);
						selected.descriptor.setProperty(ColliderShape.ShapeProperty.radius, radius);
						selected.descriptor.setProperty(ColliderShape.ShapeProperty.height, height);
						panel.context.selection.updatePhysicsShapes();
						panel.context.selection.markDirty();
						panel.cylinderRadiusField.setText(Float.toString(radius));
						panel.cylinderHeightField.setText(Float.toString(height));
					}
				}
			}
			// The new position is the root transform's position plus the offset; for an entry
			// bound to a mesh name it is moved into that bone's space with the inverse bone matrix
			// before becoming the center.
			if (off.hasPosition()) {
				Vec3 pos = panel.scaleVec;
				Transform rootTransform = panel.positionTransform;
				panel.context.selection.computeTransform(rootTransform, false);
				rootTransform.getPosition(pos);
				Vec3 offset = panel.offsetVec;
				off.getPosition(offset);
				pos.add(offset);
				String meshName;
				if ((meshName = selected.descriptor.getMeshName()) != null) {
					Mat4x4 jointMatrix = panel.boneMatrix;
					// The preview model must be loaded, since the bone matrix is read from its
					// internal model.
					BoneUtils.getBoneMatrix(jointMatrix, panel.preview.getModelInstance().getInternalModelIfLoaded(), meshName);
					Mat4x4 inverse = panel.inverseMatrix;
					inverse.inverse(jointMatrix);
					inverse.multiply(pos, pos);
				}
				selected.descriptor.getCenter().set(pos);
				panel.context.selection.syncTransforms();
				panel.context.selection.markDirty();
				switch (shape.getType()) {
					case box -> {
						panel.boxCenterField.getVector().set(pos);
						panel.boxCenterField.onExternalSet();
					}
					case sphere -> {
						panel.sphereCenterField.getVector().set(pos);
						panel.sphereCenterField.onExternalSet();
					}
					case cylinder, capsule -> {
						panel.cylinderCenterField.getVector().set(pos);
						panel.cylinderCenterField.onExternalSet();
					}
				}
			}

		}
	}

	/**Init/destroy*/
	@Override public void destroy(IGLApi gl) {
		// Releases preview resources first, then drops cached geometry and selection.
		preview.destroy(gl);
		clearState();
	}

	/**
	 * Resets per-context state: geometry caches, selection, callbacks, the captured transform, the
	 * animation list and the imported file name.
	 */
	private void clearState() {
		cachedGeometry = null;
		importedGeometry = null;
		selectedName = preSelected = null;
		selectedShape = null;
		editCallback = null;
		transform.setIdentity();
		animCombo.setElements((Object[]) null);
		if (importNameLabel != null) importNameLabel.setText(null);
	}
	
	/*UI*/
	enum ConvexDecompKind { HACD, VHACD }

	/**
	 * Package-private; gives the model instance, physics world, joint picking and edit handling
	 * used throughout the panel.
	 */
	@BindToName("modelcolstudio-preview") CollisionPreviewPanel preview;

	@BindToName("modelcolstudio-anims") private ComboBox<Animation> animCombo;
	@BindToName("modelcolstudio-tabs") private TabPanel tabs;
	@BindToName("modelcolstudio-gameobjectlabel") private Label gameObjectLabel;
	@BindToName("modelcolstudio-compound") private CheckBox compoundCheck;
	@BindToName("modelcolstudio-selectjoint") private Label jointLabel;
	@BindToName("modelcolstudio-shapelabel") private Label shapeLabel;
	@BindToName("modelcolstudio-shapes") private ComboBox<CollisionEntry> shapeCombo;
	@BindToName("modelcolstudio-shapeadd") private Menu shapeAddMenu;
	@BindToName("modelcolstudio-shaperemove") private Menu shapeRemoveMenu;
	@BindToName("modelcolstudio-typelabel") private Label typeLabel;
	@BindToName("modelcolstudio-type") private ComboBox<CollisionShapeType> typeCombo;

	/*Typed-fields*/
	@BindToName("modelcolstudio-boxpanel") private Panel boxPanel;
	@BindToName("modelcolstudio-bwidthlabel") private Label boxWidthLabel;
	@BindToName("modelcolstudio-bwidth") private TextField boxWidthField;
	@BindToName("modelcolstudio-bheightlabel") private Label boxHeightLabel;
	@BindToName("modelcolstudio-bheight") private TextField boxHeightField;
	@BindToName("modelcolstudio-bdepthlabel") private Label boxDepthLabel;
	@BindToName("modelcolstudio-bdepth") private TextField boxDepthField;
	@BindToName("modelcolstudio-bcenterlabel") private Label boxCenterLabel;
	@BindToName("modelcolstudio-bcenter") private Vec3Field boxCenterField;
	@BindToName("modelcolstudio-spherepanel") private Panel spherePanel;
	@BindToName("modelcolstudio-sradiuslabel") private Label sphereRadiusLabel;
	@BindToName("modelcolstudio-sradius") private TextField sphereRadiusField;
	@BindToName("modelcolstudio-scenterlabel") private Label sphereCenterLabel;
	@BindToName("modelcolstudio-scenter") private Vec3Field sphereCenterField;
	@BindToName("modelcolstudio-cylinderpanel") private Panel cylinderPanel;
	@BindToName("modelcolstudio-cradiuslabel") private Label cylinderRadiusLabel;
	@BindToName("modelcolstudio-cradius") private TextField cylinderRadiusField;
	@BindToName("modelcolstudio-cheightlabel") private Label cylinderHeightLabel;
	@BindToName("modelcolstudio-cheight") private TextField cylinderHeightField;
	@BindToName("modelcolstudio-ccenterlabel") private Label cylinderCenterLabel;
	@BindToName("modelcolstudio-ccenter") private Vec3Field cylinderCenterField;
	@BindToName("modelcolstudio-crotate") private Label rotateLabel;
	@BindToName("modelcolstudio-meshpanel") private Panel meshPanel;
	@BindToName("modelcolstudio-editvolume") private CheckBox editValuesCheck;
	@BindToName("modelcolstudio-jointorient") private CheckBox jointOrientCheck;
	@BindToName("modelcolstudio-syncbv") private CheckBox syncBvCheck;
	@BindToName("modelcolstudio-fromgameobject") private RadioButton fromGameObjectRadio;
	@BindToName("modelcolstudio-decimatorlabel") private Label decimatorLabel;
	@BindToName("modelcolstudio-decimator") private Slider decimatorSlider;
	@BindToName("modelcolstudio-exportcol") private Label exportLabel;
	@BindToName("modelcolstudio-fromimported") private RadioButton fromImportedRadio;
	@BindToName("modelcolstudio-importcol") private Label importLabel;
	/**
	 * Package-private because ImportMeshCallback writes the imported file name on it.
	 */
	@BindToName("modelcolstudio-importcollabel") Label importNameLabel;
	@BindToName("modelcolstudio-applycol") private Label applyLabel;

	/*Convex decomposition*/
	@BindToName("modelcolstudio-convexdecompositionpanel") private Panel convexDecompPanel;
	@BindToName("modelcolstudio-convexdecompselect") private ComboBox<ConvexDecompKind> convexDecompCombo;
	@BindToName("modelcolstudio-convexdecompselectlabel") private Label convexDecompLabel;
	@BindToName("modelcolstudio-hacdconvexdecompositionpanel") private HacdPanel hacdPanel;
	@BindToName("modelcolstudio-vhacdconvexdecompositionpanel") private VhacdPanel vhacdPanel;

	@BindToName("modelcolstudio-hresult") private Label resultLabel;
	@BindToName("modelcolstudio-restore") private Label restoreLabel;
	@BindToName("modelcolstudio-hints") private Label hintsLabel;

	@BindToName("modelcolstudio-dynamic") private CheckBox dynamicCheck;
	@BindToName("modelcolstudio-masslabel") private Label massLabel;
	@BindToName("modelcolstudio-mass") private TextField massField;

	/**
	 * Runs after widgets are bound: sets texts, groups the source radios with the model source
	 * chosen, gives the center fields fresh vectors, sets the decimator to 100% and wires the
	 * listeners.
	 */
	@BindAutoInit
	public final void widgetAutoInit() {
		bindTo(this);
		/*Preview*/
		preview.setShowLoading(true);
		preview.setFocusable(true);
		/**Labels*/
		compoundCheck.setTextObject(EditorText.useCompound);
		jointLabel.setTextObject(EditorText.selectAJoint);
		shapeLabel.setTextObject(EditorText.shape);
		typeLabel.setTextObject(Strings.type);
		convexDecompLabel.setTextObject(EditorText.library);
		boxWidthLabel.setTextObject(EditorText.width);
		boxHeightLabel.setTextObject(EditorText.height);
		boxDepthLabel.setTextObject(EditorText.depth);
		boxCenterLabel.setTextObject(EditorText.center);
		sphereRadiusLabel.setTextObject(EditorText.radius);
		sphereCenterLabel.setTextObject(EditorText.center);
		cylinderRadiusLabel.setTextObject(EditorText.radius);
		cylinderHeightLabel.setTextObject(EditorText.height);
		cylinderCenterLabel.setTextObject(EditorText.center);
		rotateLabel.setTextObject(EditorText.rotate);
		fromGameObjectRadio.setTextObject(EditorText.colFromGameobject);
		editValuesCheck.setTextObject(EditorText.editValues);
		fromImportedRadio.setTextObject(EditorText.colFromImported);
		applyLabel.setTextObject(Strings.apply);
		importLabel.setTextObject(Strings.import_);
		exportLabel.setTextObject(EditorText.exportColMesh);
		restoreLabel.setTextObject(EditorText.restore);
		hintsLabel.setTextObject(EditorText.hintManipBox);
		tabs.setTabTitle(0, Strings.volume);
		tabs.setTabTitle(1, Strings.mass);
		dynamicCheck.setTextObject(EditorText.dynamic);
		massLabel.setTextObject(Strings.mass);
		jointOrientCheck.setTextObject(EditorText.jointOrient);
		decimatorLabel.setTextObject(EditorText.meshDecimator);
		shapeAddMenu.setTextObject(Strings.add);
		shapeRemoveMenu.setTextObject(Strings.delete);
		RadioGroup group = new RadioGroup();
		group.add(fromGameObjectRadio);
		group.add(fromImportedRadio);
		group.setSelected(fromGameObjectRadio);
		/**Defaults*/
		boxCenterField.setVector(new Vec3());
		sphereCenterField.setVector(new Vec3());
		cylinderCenterField.setVector(new Vec3());
		convexDecompCombo.setElements(ConvexDecompKind.values());
		typeCombo.setElements(CollisionShapeType.values());
		decimatorSlider.setPercent(1);
		/**Listeners*/
		animCombo.addChangeListener(event -> {
			// Plays the chosen animation on the preview model once it is loaded; no choice does
			// nothing.
			Animation anim;
			if ((anim = animCombo.getSelectedElement()) == null) return;
			preview.getModelInstance().onLoad(elem -> {
				ModelInstance instance = (ModelInstance) elem;
				instance.getInternalModelIfLoaded().getAnimationContext().setAnimation(anim);
			});
		});
		compoundCheck.addChangeListener(event -> {
			// Most listeners return unless isValueAdjusting() is true, so they react only to
			// events flagged that way; the sync, dynamic and action listeners have no such check.
			if (!compoundCheck.isValueAdjusting()) return;
			refreshTypeChoices();
		});
		shapeCombo.addChangeListener(event -> {
			if (!shapeCombo.isValueAdjusting()) return;
			setSelectedShape(shapeCombo.getSelectedElement());
		});
		shapeAddMenu.addActionListener(event -> {
			// Add only clears the selection; the next type chosen then makes applyShape add a new
			// entry.
			setSelectedShape(null);
		});
		shapeRemoveMenu.addActionListener(event -> {
			// Remove also rebuilds the group's shape, then clears the selection so the widgets
			// show None.
			CollisionEntry selected=  selectedShape;
			if (selected != null) {
				context.selection.remove(selected);
				context.selection.rebuildShape();
				refreshShapeList();
				setSelectedShape(null);
			}
		});
		typeCombo.addChangeListener(event -> {
			if (!typeCombo.isValueAdjusting()) return;
			applyShape();
		});
		convexDecompCombo.addChangeListener(event -> {
			if (!convexDecompCombo.isValueAdjusting()) return;
			applyShape();
		});
		applyLabel.addActionListener(event -> {
			// Apply refits the selected entry to defaults, shows them and rebuilds the body
			// through applyShape.
			applyValues(ApplyMode.valuesFromDefault);
			applyValues(ApplyMode.uiFromValues);
			applyShape();
		});
		boxWidthField.addChangeListener(event -> {
			if (!boxWidthField.isValueAdjusting()) return;
			applyValues(ApplyMode.valuesFromUi);
		});
		boxHeightField.addChangeListener(event -> {
			if (!boxHeightField.isValueAdjusting()) return;
			applyValues(ApplyMode.valuesFromUi);
		});
		boxDepthField.addChangeListener(event -> {
			if (!boxDepthField.isValueAdjusting()) return;
			applyValues(ApplyMode.valuesFromUi);
		});
		boxCenterField.addChangeListener(event -> {
			if (!boxCenterField.isValueAdjusting()) return;
			applyValues(ApplyMode.valuesFromUi);
		});
		sphereRadiusField.addChangeListener(event -> {
			if (!sphereRadiusField.isValueAdjusting()) return;
			applyValues(ApplyMode.valuesFromUi);
		});
		sphereCenterField.addChangeListener(event -> {
			if (!sphereCenterField.isValueAdjusting()) return;
			applyValues(ApplyMode.valuesFromUi);
		});
		cylinderRadiusField.addChangeListener(event -> {
			if (!cylinderRadiusField.isValueAdjusting()) return;
			applyValues(ApplyMode.valuesFromUi);
		});
		cylinderHeightField.addChangeListener(event -> {
			if (!cylinderHeightField.isValueAdjusting()) return;
			applyValues(ApplyMode.valuesFromUi);
		});
		cylinderCenterField.addChangeListener(event -> {
			if (!cylinderCenterField.isValueAdjusting()) return;
			applyValues(ApplyMode.valuesFromUi);
		});
		editValuesCheck.addChangeListener(event -> {
			if (!editValuesCheck.isValueAdjusting()) return;
			// Starting an edit restores the model transform before the preview callback is
			// installed.
			if (editValuesCheck.isSelected()) applyTransform();
			updateEditCallback();
		});
		syncBvCheck.addChangeListener(event -> onSyncBvChanged());
		rotateLabel.addActionListener(event -> {
			// Rotate has an effect only while a cylinder or capsule is being edited.
			if (editCallback != null) {
				editCallback.onApply();
			}
		});
		restoreLabel.addActionListener(event -> {
			// Restore refits defaults like apply but does not go through applyShape.
			applyValues(ApplyMode.valuesFromDefault);
			applyValues(ApplyMode.uiFromValues);
		});
		exportLabel.addActionListener(event -> saveMeshFile());
		importLabel.addActionListener(event -> openMeshFile());
		dynamicCheck.addChangeListener(event -> refreshMassFields());
		massField.addChangeListener(event -> {
			if (massField.isValueAdjusting()) {
				// Unparsable text falls back to the group's current mass.
				float mass = massField.getTextAsFloatOrSet(context.selection.getMass());
				context.selection.setMass(mass);
			}
		});
		jointOrientCheck.addChangeListener(event -> {
			if (jointOrientCheck.isValueAdjusting()) {
				// Needs a selected shape; the check state goes to setInverted on its descriptor,
				// then transforms are resynced and the group marked changed.
				boolean sign = jointOrientCheck.isSelected();
				selectedShape.descriptor.setInverted(sign);
				context.selection.syncTransforms();
				context.selection.markDirty();
			}
		});
	}
}
