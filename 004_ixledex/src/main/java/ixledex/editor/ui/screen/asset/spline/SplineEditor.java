/*
 * Edits one spline asset at a time: fills the bound widgets from the current spline's type, weight
 * and control points, and writes each edit back by re-adding the spline to the active world's
 * asset repository. Every edit opens with history.begin() and ends with commitSpline(). Selection
 * goes out through the screen's EditorSelection and comes back in through selectControlPoint. Each
 * frame it draws every spline in the project and a model or camera gizmo at the transform the
 * key-frame slider picks. It can also hand the editor camera to a CameraSplineFollower that plays
 * the spline as a preview. init must run after the widgets are bound, and setSpline swaps the
 * history handle along with the spline.
 */
package ixledex.editor.ui.screen.asset.spline;

import app.AppContext;
import app.AssetRepository;
import app.AssetChangeListener.ChangeType;
import app.Bound;
import app.ModelAsset2;
import app.NamedValue;
import app.ProjectPanels;
import app.Strings;
import app.Translatable;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.EditorEventDispatcher.ProjectState;
import ixledex.editor.EditorEventDispatcher.ProjectStateListener;
import ixledex.editor.EditorEventDispatcher.SettingsListener;
import ixledex.editor.EditorEventDispatcher.SettingsState;
import ixledex.editor.EditorEventDispatcher.UpdateListener;
import ixledex.editor.EditorSettings;
import ixledex.editor.EditorText;
import ixledex.editor.Project;
import ixledex.editor.gl.level.LevelModeController;
import ixledex.editor.gl.level.LevelModeController.Mode;
import ixledex.editor.gl.versioning.history.SaveGuard;
import ixledex.editor.ui.screen.asset.NewAssetPanel;
import ixledex.editor.ui.screen.editor.EditorCameraController;
import ixledex.editor.ui.screen.editor.EditorScreen;
import ixledex.editor.ui.screen.editor.EditorSelection;
import ixledex.tool.plugin.ui.component.browser.ExtensionFileFilter;
import ixledex.tool.plugin.ui.widget.math.Vec3Field;
import ixledex.tool.ui.widget.KeyFramePanel;
import ixledex.tool.ui.widget.KeyFramePanel.KeyFrameAction;
import ixledex.tool.ui.widget.NameWidget;
import ixledex.tool.ui.widget.TransformField;

import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyData;
import com.ixledex.animation.KeyFrame;
import com.ixledex.animation.Timeline;
import com.ixledex.animation.graph.AnimNode;
import com.ixledex.camera.ICamera;
import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.ActionListener;
import com.ixledex.math.Color4b;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.opengl.helper.Picker;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.SplineRenderer;
import com.ixledex.renderer.shape.ShapeRenderer;
import com.ixledex.shape.IShapeRepresentation;
import com.ixledex.shape.geometry.Box;
import com.ixledex.shape.geometry.Cone;
import com.ixledex.shape.geometry.Lines;
import com.ixledex.shape.geometry.Quad;
import com.ixledex.shape.modifier.Aggregation;
import com.ixledex.shape.modifier.Orientation;
import com.ixledex.spline.CameraSplineFollower;
import com.ixledex.spline.ControlPoint;
import com.ixledex.spline.Spline;
import com.ixledex.spline.Spline.SplineType;
import com.ixledex.spline.SplineAnimator;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Slider;
import com.ixledex.ui.widget.Slider2;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

import java.io.File;
import java.util.Collection;
import java.util.Map;
import java.util.function.Predicate;

@WidgetXml("/ixledex/editor/ui/screen/asset/spline/spline-panel.ui.xml")
public class SplineEditor 
	extends Panel 
	implements
		UpdateListener, 
		ProjectStateListener,
		SettingsListener,
		IDestroyable
	{
	private static int positionIndex = 0;
	private static int orientationIndex = 1;
	
	/**
	 * Passed to keyFramePanel.init as its source; this class never assigns it.
	 */
	@Bound
	private AppContext controlPointSource;
	
	/**
	 * Supplies the active world and its assets, history handles, the model list and the
	 * manipulators that init subscribes to.
	 */
	@Bound
	private BonzaiEditor editorContext;	
	
	/**
	 * Told which spline is selected; openSpline(null, ...) closes the editor when the current
	 * spline is removed.
	 */
	@Bound
	private ProjectPanels splineController;
	
	/**
	 * Supplies the active camera controller and the base EditorSelection that point picks are
	 * routed through.
	 */
	@Bound
	EditorScreen screenContext;
	
	/**
	 * Replaced only when setSpline switches to a different spline, so undo steps are grouped per
	 * spline.
	 */
	private SaveGuard history;
	
	/**
	 * Null means nothing is being edited; the widgets are then disabled and render draws no
	 * preview transform.
	 */
	Spline					currentSpline;
	/**
	 * Assigned only in selectControlPoint; selectPointAt never sets it, it only pushes the point
	 * into the screen selection.
	 */
	private ControlPoint selectedControlPoint;
	/**
	 * 0 selects position/tangent editing and 1 selects position/orientation, as set by
	 * updateEditModeIndex from editModeCombo.
	 */
	int					editWithIndex		= 0;
	
	/**
	 * The model chosen in editWithCombo, or null for the placeholder entry; it decides between a
	 * model instance and the gizmo in render.
	 */
	private ModelAsset2 	previewModel;
	/**
	 * Created once and re-instanced whenever the chosen model's ID differs from the one it holds.
	 */
	private ModelInstance previewInstance;
	/**
	 * Reused every frame to receive the transform interpolated between two control points.
	 */
	private final Transform scratchTransform = new Transform();
	
	@BindToName("spline-name")
	private NameWidget nameWidget;	
	@BindToName("spline-type")
	private ComboBox<SplineType> typeCombo;
	@BindToName("spline-typeLabel")
	private Label typeLabel;	
	@BindToName("spline-weight")
	private TextField weightField;
	@BindToName("spline-weightLabel")
	private Label weightLabel;
	@BindToName("spline-key")
	private KeyFramePanel<ControlPoint> keyFramePanel;
	@BindToName("controlpoint-t")
	private TransformField transformField;
	@BindToName("controlpoint-tan")
	private Vec3Field tangentField;
	@BindToName("controlpoint-tanLabel")
	private Label tangentLabel;
	@BindToName("controlpoint-editWith")
	private ComboBox<Object> editWithCombo;	
	@BindToName("controlpoint-editWithLabel")
	private Label editWithLabel;
	@BindToName("controlpoint-editMode")
	private ComboBox<Translatable> editModeCombo;	
	@BindToName("controlpoint-editModeLabel")
	private Label editModeLabel;

	@BindToName("spline-preview")
	private Label previewLabel;	
	@BindToName("spline-previewOffsetLabel")
	private Label previewOffsetLabel;	
	@BindToName("spline-previewOffset")
	private Slider previewOffsetSlider;
	/**
	 * Built lazily by the preview button and reset to null by refreshSplineState, so a newly
	 * opened spline gets a new animator.
	 */
	CameraSplineFollower previewFollower;
	
	
	/**
	 * Four renderers with fixed flags from the constructor: plain for other splines, selected
	 * during preview, selectedTangent for the open spline, picking for the picker pass.
	 */
	private final SplineRenderer plainRenderer;
	private final SplineRenderer selectedRenderer;
	private final SplineRenderer selectedTangentRenderer;
	private final SplineRenderer pickingRenderer;
	

	/**
	 * Needs keyFramePanel and editWithCombo already bound, since it initialises the panel and
	 * fills the combo before subscribing to project, settings and update events.
	 */
	public final void init(EditorScreen screen) {
		screen.getEditorHost().getApplication().register(this);
		keyFramePanel.init(controlPointSource, ControlPoint.class,null);
		refreshEditWithElements();
		editorContext.getManipulators().addProjectListener(this);
		editorContext.getManipulators().addSettingsListener(this);			
		editorContext.getManipulators().addUpdateListener(this);
	}	
	public final Spline getSpline() {
		return currentSpline;
	}
	/**
	 * Compared by identity, so setting the same spline again keeps the history handle and widget
	 * state.
	 */
	public final void setSpline(Spline spline) {
		if(currentSpline != spline) {
			currentSpline = spline;
			
			history = editorContext.newHistoryHandle();
			
			refreshSplineState();	
		}
	}
	/**
	 * For edits made outside this panel: it stores the spline in the repository first, then
	 * reloads the transform and tangent fields from the selected point.
	 */
	public final void onExternalControlPointChange() {
		commitSpline();
		updateTransformFields();		
	}
	
	/**
	 * If a different point is passed, it asks the screen selection for that point's index first
	 * (-1 when no spline is open), then forwards the action to the key-frame panel.
	 */
	public final void doAction(ControlPoint point, KeyFrameAction action) {
		if(selectedControlPoint != point) {
			selectPointAt(currentSpline != null ? currentSpline.indexOf(point) : -1);
		}
		
		keyFramePanel.doAction(action);
	}
	
	
	@Override
	public void onSettingsStateChanged(SettingsState state) {
		EditorSettings settings;
		
		// Only rotation-mode changes matter here; they switch how transformField shows rotations.
		if(state == SettingsState.RotationMode) {
			if((settings = editorContext.getWorldModel()) != null) {
				transformField.setMode(settings.getRotationMode());
			}
		}
	}
	
	
	@Override
	public void onProjectStateChanged(ProjectState state) {
		switch(state) {
		case Assets: {
			refreshEditWithElements();
			break;
		}
		// The preview button works only while a level exists and is in edit mode.
		case LevelMode: {			
			LevelModeController levelController;
            boolean isEditMode =  (levelController = editorContext.getCurrentLevel()) != null 
                            && levelController.getMode() == Mode.edit;
                            
            this.previewLabel.setEnabled(isEditMode);
			break;
		}
		
		}
	}
	
	
	@Override
	public void onModelUpdate(ModelAsset2 oldModel, ModelAsset2 newModel, ChangeType type) {
	    // Any model change rebuilds the "edit with" list, whatever the change type.
	    this.refreshEditWithElements();
	}
	
	
	@Override
	public void onSplineUpdate(NamedValue<Spline> oldValue, NamedValue<Spline> newValue, ChangeType type) {
		 // Events for other splines are ignored, matched by identity on the old value.
		 if(oldValue.value != currentSpline) {
			 return;
		 }
		 
		switch(type) {
		case remove: {
			splineController.openSpline(null, false, false);
			break;
		}
		case refresh: {
			// The selection is read before refreshSplineState so it can be restored afterwards.
			ControlPoint selected = this.selectedControlPoint;
			
			this.refreshSplineState();
			this.selectControlPoint(selected);
			break;
		}
		}
	}
	/**
	 * Releases the preview model and combo entries; the GL instance is destroyed only if one was
	 * ever created.
	 */
	@Override
	public void destroy(IGLApi gl) {
		this.previewModel = null;
		this.editWithCombo.setElements((Object[])null);
		if(this.previewInstance != null) {
			this.previewInstance.destroy(gl);
		}
	}
	
	
	/**
	 * All four renderers are scaled by UI.SCALE; only selectedTangentRenderer also draws tangents
	 * and orientation.
	 */
	public SplineEditor() {
		super();
		
		this.plainRenderer 			= new SplineRenderer();
		this.plainRenderer.setRenderPosition(true);
		
		this.selectedRenderer 		= new SplineRenderer();
		this.selectedRenderer.setSelected(true);

		this.selectedTangentRenderer = new SplineRenderer();
		this.selectedTangentRenderer.setRenderPosition(true);
		this.selectedTangentRenderer.setRenderTangent(true);
		this.selectedTangentRenderer.setRenderOrientation(true);
		this.selectedTangentRenderer.setSelected(true);
	
		this.pickingRenderer 		= new SplineRenderer();
		this.pickingRenderer.setRenderPosition(true);
		
		plainRenderer			.setScale(UI.SCALE);
		selectedRenderer		.setScale(UI.SCALE);
		selectedTangentRenderer	.setScale(UI.SCALE);
		pickingRenderer			.setScale(UI.SCALE);
	}
		
	/**
	 * Runs after binding: labels get their text, each widget gets a listener that wraps edits in
	 * history.begin()/commitSpline(), and the editing state starts cleared.
	 */
	@BindAutoInit
	public final void widgetAutoInit() {		
		bindTo(this);
	
		typeLabel			.setTextObject(Strings.type);
		weightLabel			.setTextObject(Strings.weight);
		previewLabel		.setTextObject(EditorText.previewStart);
		previewOffsetLabel	.setTextObject(EditorText.previewOffset);
		editWithLabel		.setTextObject(EditorText.editWith);
		editModeCombo		.setElements(new Translatable[] {EditorText.editPositionTangent, EditorText.editPositionOrientation});		
		// The mode combo starts on the entry matching editWithIndex: 0 stays 0, any other value
		// selects 1.
		editModeCombo		.setSelectedIndex(editWithIndex == 0 ? 0 : 1);
		editModeLabel		.setTextObject(EditorText.editMode);		
		tangentLabel		.setTextObject(EditorText.tangent);
		
		// getName returns null when no spline is open; rename passes the new name first and the
		// old one second to renameSpline, then reopens the spline so the panels pick up the new
		// name.
		this.nameWidget.setRenamer	(new NameWidget.Renamer() {
			@Override
			public final String getName() {	
				String name = null;
				
				if(currentSpline != null) {
					name = editorContext.getActiveWorld().getAssets().getSplineName(currentSpline);
				}
				
				return name;
			}
			@Override
			public final String getPrefix() {	
				return null;
			}
			@Override
			public final boolean isNameAvailable(String name) {
				return NewAssetPanel.isSplineNameValid(editorContext, name);
			}
			@Override
			public final void rename(String newName) {
				AssetRepository repository = editorContext.getActiveWorld().getAssets();
				Spline spline = getSpline();
				String oldName = repository.getSplineName(spline);

				history.begin();
				
				repository.renameSpline(newName, oldName);
				splineController.openSpline(spline, false, false);				
			}
		});	
		
		typeCombo.setElements(SplineType.values());
		// A history entry is made only on a real type change, but the weight field is refreshed
		// every time because its enabled state depends on the type.
		typeCombo.addChangeListener(event -> {
				if(currentSpline == null) {
					return;
				}
				
				SplineType oldType = currentSpline.getType();
				SplineType newType = typeCombo.getSelectedElement();
				
				if(oldType != newType) {
					history.begin();
					
					currentSpline.setType(newType);
					
					commitSpline();
				}
					
				updateWeightField();
		});		
		weightField.addChangeListener(event -> {
				if(currentSpline == null) {
					return;
				}
				
				// Floats are compared exactly, so re-entering the same value makes no history
				// entry.
				float oldWeight = currentSpline.getWeight();
				float newWeight = weightField.getTextAsFloatOrSet(oldWeight);
				
				if(oldWeight != newWeight) {
					history.begin();
					
					currentSpline.setWeight(newWeight);
					
					commitSpline();
				}
		});
		// Maps the panel's key selection onto the screen selection; a key that already holds
		// selectedControlPoint causes no new selection, and no key or no spline clears it.
		keyFramePanel.addChangeListener (event -> {
				if(currentSpline == null) {
					selectPointAt(-1);
					
					return;
				}
				
				KeyData keyData;
				
				if((keyData = keyFramePanel.getKeyData()) == null) {
					selectPointAt(-1);
				} else if(keyData.value != selectedControlPoint) {
					selectPointAt(keyFramePanel.getSelectedIndex());
				}
		});	
		// Brackets key-frame edits made in the panel, such as adding or removing points, with a
		// history step and a commit.
		keyFramePanel.addKeyFrameListener(new ixledex.tool.plugin.ui.widget.ChangeListener2() {
			@Override public final void beforeChange() {
				history.begin();
			}
			@Override public final void afterChange() {
				commitSpline();
			}
		});
		// Scrubs the preview only while the user drags the slider: the slider percent becomes an
		// animation time through getTime, and that time is set on the animator's track.
		Slider2 slider = keyFramePanel.getSlider();
		((Slider) slider).addChangeListener(event -> {
				CameraSplineFollower follower;
				
				if((follower = previewFollower) != null) {
					if(slider.isValueAdjusting()) {
						SplineAnimator animator = follower.getSplineAnimator();
						Animation animation = animator.getAnimation();
						float time = animation.getTime(slider.getPercent());
						
						animator.setTrackTime(time);
					}
				}
		});		
		// Throws if no point is selected; updateTransformFields disables this field in that case,
		// so edits reach here only with a selection.
		transformField.addChangeEventListener(new ixledex.tool.plugin.ui.widget.ChangeListener2() {
			@Override public final void beforeChange() {
				if(selectedControlPoint == null) {
					throw new IllegalStateException();
				}
				
				history.begin();
			}
			@Override public final void afterChange() {
				commitSpline();
			}
		});
		// Resetting the tangent gives the unit +Z vector.
		tangentField.setResetValue(new com.ixledex.math.Vec3(0.0f, 0.0f, 1.0f));
		tangentField.addChangeEventListener(new ixledex.tool.plugin.ui.widget.ChangeListener2() {
			@Override public final void beforeChange() {
				if(selectedControlPoint == null) {
					throw new IllegalStateException();
				}
				
				history.begin();
			}
			@Override public final void afterChange() {
				commitSpline();
			}
		});
		editModeCombo.addChangeListener(event -> {
				updateEditModeIndex();
		});	
		editWithCombo.addChangeListener(event -> {
				Object obj = editWithCombo.getSelectedElement();
				
				// Any entry that isn't a ModelAsset2, such as the placeholder text, clears the
				// preview model, and render then draws the camera gizmo.
				previewModel = !(obj instanceof ModelAsset2) ? null : (ModelAsset2) obj;
		});
		previewLabel.addActionListener(new ActionListener() {
			
			@Override
			public final void actionPerformed(ActionEvent event) {
				
				// Clicking toggles the preview: the follower becomes the override camera unless it
				// already is the active camera, in which case null clears the override. A finished
				// timeline is rewound to 0 first.
				CameraSplineFollower follower = ensureFollower();
				
				if(follower != null) {
					Timeline timeline = follower.getSplineAnimator().getTimeline();					
					if(timeline.isAtEnd()) {
						timeline.setTime(0.0);
					}
					setPreviewCameraPaused(false);
					
					EditorCameraController controller = screenContext.getActiveController();
					ICamera activeCamera = controller.getActiveCamera();
					CameraSplineFollower overrideCamera = (activeCamera != follower) ? follower: null;
				
					controller.setOverrideCamera(overrideCamera);
					
				}
				updatePreviewLabel();
			}
			
			// Returns null while no spline is open, so clicking then only refreshes the label.
			private final CameraSplineFollower ensureFollower(){
				if(previewFollower == null && 
				   SplineEditor.this.currentSpline != null) {
					SplineAnimator animator = new SplineAnimator(currentSpline);
					previewFollower = new CameraSplineFollower(animator);
				}				
				return previewFollower;
			}
		});
		// The value becomes the active controller's look-at height; render shows the slider only
		// while the preview camera is active.
		this.previewOffsetSlider.addChangeListener((e) -> {
			float tan = this.previewOffsetSlider.getValue();
			this.screenContext.getActiveController().setLookAtHeight(tan);
		});
		this.previewOffsetSlider.setVisible(false);
		this.previewOffsetLabel.setVisible(false);
		
		
		// Starts with no spline, no selection and no follower until setSpline is called.
		currentSpline			= null;
		selectedControlPoint 	= null;
		previewFollower 		= null;
	}
	/**
	 * Writes back by adding the current spline under the name the repository already holds for it;
	 * every edit path calls this after history.begin().
	 */
	private void commitSpline() {
		AssetRepository repository = editorContext.getActiveWorld().getAssets();
		
		repository.addSpline(repository.getSplineName(this.currentSpline), this.currentSpline);
	}
	/**
	 * Also moves the key-frame panel to the point's index. If the panel ends on a different index,
	 * the spline's point at that index is used, or null if the lookup throws. A point not found in
	 * the spline (index -1) is still stored as the selection.
	 */
	public final void selectControlPoint(ControlPoint controlPoint) {
		
		int index = currentSpline != null ? currentSpline.indexOf(controlPoint) : -1;
		
		
		if(index >= 0) {
			this.keyFramePanel.setSelectedIndex(index);
			
			if(this.keyFramePanel.getSelectedIndex() != index) {
				try {
					controlPoint = this.currentSpline.getControlPoint(index);
				}catch (Throwable e) {
					controlPoint = null;
				}
			}
		}
		
		// The fields are reloaded only when the selection really changes.
		if(this.selectedControlPoint != controlPoint) {
			this.selectedControlPoint = controlPoint;
			
			updateTransformFields();
			
			
		}
	}
	/**
	 * A null spline or an index out of range is swallowed and sends an empty list, which clears
	 * the screen's spline-point selection; for example, -1 always clears it.
	 */
	private void selectPointAt(int index) {
		ControlPoint selectedPoint = null;
		
		try {			
			selectedPoint = this.currentSpline.getControlPoint(index);
		}catch (Throwable e) {}
		
		
		EditorSelection selection = screenContext.getBaseState();
		Array<ControlPoint> selectedPoints = new Array<>();
		
		if(selectedPoint != null) {
			selectedPoints.add(selectedPoint);
		}
		
		selection.selectSplinePoints(currentSpline, selectedPoints);
	}
	private void refreshSplineState() {
		SplineType type;
		boolean enabled;
		
		// The old follower animates the previous spline, so it is dropped and rebuilt on the next
		// preview click.
		this.previewFollower = null;
		
		// With no spline the type combo shows Linear and is disabled.
		if(currentSpline == null) {
			type = SplineType.Linear;
			enabled = false;
		}else {
			type = currentSpline.getType();
			enabled = true;
		}

		this.nameWidget		.initName(); 
		this.typeCombo		.setEnabled(enabled);
		this.typeCombo		.setSelectedElement(type);
		
		updateWeightField();
		updateKeyFrames();
		
		if(currentSpline == null) {
			selectPointAt(-1);
		}
		
		// The controller is told of the new spline last, after all widgets have been reloaded.
		this.splineController.selectSpline(this.currentSpline);
	}
	private void updateWeightField() {		
		boolean enabled;
		float weight;
		
		// Weight is editable only for Hermite and Bezier splines; with no spline the field shows 1
		// and is disabled.
		if(currentSpline == null) {
			weight = 1;
			enabled = false;
		}else {
			weight 	= currentSpline.getWeight();			
			enabled = currentSpline.getType() == SplineType.Hermite
						|| currentSpline.getType() == SplineType.Bezier;
		}
		
		this.weightField	.setText(Float.toString(weight));		
		this.weightField	.setEnabled(enabled);		
		this.weightLabel	.setEnabled(enabled);
	}
	private void updateKeyFrames() {
		KeyFrame keyFrame;
		
		if(currentSpline != null) {
			keyFrame = currentSpline.getControlPoints();
		}else {
			keyFrame = null;
		}
		
		// Passing null empties the panel when no spline is open.
		this.keyFramePanel.setValues(keyFrame);
	}
	private void updateTransformFields() {		
		// Both fields are enabled exactly when a point is selected, which the change listeners
		// above rely on; onExternalSet follows each set.
		boolean enabled	= selectedControlPoint != null;
		Transform transform	= null;
		Vec3 tangent	= null;
		
		if(enabled) {
			transform = selectedControlPoint.getTransform();
			tangent = selectedControlPoint.getTangent();
		}
		
		this.transformField	.setTransform(transform);
		this.transformField	.onExternalSet();
		this.transformField	.setEnabled(enabled);		
		
		this.tangentField	.setVector(tangent);
		this.tangentField	.onExternalSet();
		this.tangentField	.setEnabled(enabled);
		this.tangentLabel	.setEnabled(enabled);
	}
	private void refreshEditWithElements() {
		Array<Object> models = new Array<>();
		
		// The placeholder entry always comes first, so choosing it clears the preview model.
		models.add(EditorText.noInstance);

		if(editorContext != null) {
			models.addAll((Collection) editorContext.getModels());
		}
		
		editWithCombo.setElements(models);
		editWithCombo.setEnabled(!models.isEmpty());
	}
	
	private void updateEditModeIndex() {
		int selected = editModeCombo.getSelectedIndex();
		
		// Index 1 selects orientation editing; any other index, including -1 for no selection,
		// falls back to 0.
		switch(selected) {
		
		case 1: {
			editWithIndex = 1;
			break;
		}	
		
		default: {			
			editWithIndex = 0;
			break;
		}
		}
	}
	final void updatePreviewLabel(){
		// The label reads "stop" whenever the controller has an override camera, whoever set it.
		if(screenContext.getActiveController().isOverridden()) {
			previewLabel.setTextObject(EditorText.previewStop);
		}else {
			previewLabel.setTextObject(EditorText.previewStart);
		}
	}
	
	
	/**
	 * Requires previewFollower to be non-null; paused means its animator is inactive.
	 */
	public final boolean isPreviewCameraPaused() {
		if(previewFollower.getSplineAnimator().isActive()) {
			return false;
		}else {
			return true;
		}
	}		
	/**
	 * Requires previewFollower to be non-null, as ensureFollower does before calling it.
	 */
	public final void setPreviewCameraPaused(boolean pause) {
		SplineAnimator animator = previewFollower.getSplineAnimator();
		
		animator.setActive(!pause);
	}
	
	
	/**
	 * Draws nothing without an active world. The three display renderers share the active camera,
	 * while the picking renderer is set in renderPicking.
	 */
	public final void render(Renderer renderer, long deltaTime) {
		
		Project project;
		if((project = editorContext.getActiveWorld()) == null) {
			return;
		}

		Spline spline = this.currentSpline;
		EditorCameraController screen = screenContext.getActiveController();
		ICamera camera;
		
		
		camera = screen.getActiveCamera();
		{
			plainRenderer			.setCamera(camera);
			this.selectedRenderer		.setCamera(camera);
			this.selectedTangentRenderer.setCamera(camera);
		}		
		
		// Preview mode means the follower itself is the active camera; only then is the offset
		// slider shown.
		boolean previewSpline = spline != null 
								&& this.previewFollower != null 
								&& camera == previewFollower;
		
		previewOffsetLabel	.setVisible(previewSpline);
		previewOffsetSlider	.setVisible(previewSpline);
		
		if(previewSpline) {
			SplineAnimator animator = previewFollower.getSplineAnimator();
			Timeline timeline = animator.getTimeline();	
			AnimNode node = animator.getNode();
			Animation animation = animator.getAnimation();
			
			// At the end of the timeline the animator is paused, and the key panel follows the
			// playback progress.
			if(timeline.isAtEnd()) {
				setPreviewCameraPaused(true);
			}	
			
			float progression = animation.getProgression((float)node.getCurrentTime());
			keyFramePanel.setSelectedPercent(progression);
			
			selectedRenderer.render(renderer, spline,null);
		}else {
			
			updatePreviewLabel();

			// The open spline is drawn with tangents and orientation and every other spline
			// plainly.
			for(Map.Entry<String,Spline> entry : project.getAssets().getSplineEntries()) {
				Spline item;
				
				if((item = entry.getValue()) == spline) {
					this.selectedTangentRenderer.render(renderer, item,null);
				}else {
					this.plainRenderer.render(renderer, item,null);
				}
			}
			
			boolean hasKeyData = this.keyFramePanel != null && this.keyFramePanel.getKeyData() != null;
			ModelInstance instance = getPreviewInstance();
			
			if(spline != null && hasKeyData) {
				// The slider value holds a key index plus a fraction: 2.25 gives keys 2 and 3 at
				// 25% between them.
				float t = keyFramePanel.getSlider().getValue();
				int keyFrom = (int)t;
				int keyTo = keyFrom + 1;
				float percent = t - keyFrom;
				
				spline.getTransform(scratchTransform, keyFrom, keyTo, percent);
								
				if(previewModel != null) {
					if(instance != null) {
						// The local previewModel is a Model and hides the field inside this block;
						// its first child draws its bounding volume.
						Model previewModel = instance.getModelIfLoaded();
						if(previewModel != null) {
							previewModel = previewModel.getChilds().get(0);
							previewModel.setDrawBoundingVolume(true);
							previewModel.onAnimationChanged();
						}
						
						instance.setTransform(scratchTransform);
						instance.update(deltaTime);
						instance.render(renderer);
					}
				}else {					
					// no model chosen: draw a camera-like gizmo at the interpolated transform
					float screenScale;
					float width, depth, height;					
					float arrowSize;
					
					// Sizes follow the screen scale at the gizmo's position, keeping ratios 4:3:1
					// with an arrow of 5; a scale of 2 gives width 8, depth 6, height 2, arrow 10.
					screenScale = screen.getScreenScale(scratchTransform.getPosition(new Vec3()));
					width 		= 4*screenScale;
					depth 		= 3*screenScale;
					height 		= 1*screenScale;
					arrowSize 	= 5*screenScale;
					Mat4x4.identity().setRotationX(1.5707964f);
					
					// Ten points make five segments from the origin: one along +Z to arrowSize and
					// four to the corners of a width-by-depth rectangle at that depth.
					Vec3Array linesBuf = new Vec3Array(10);
					
					linesBuf.set(0,Vec3.ZERO);
					linesBuf.set(1, 0,0,arrowSize);
					linesBuf.set(2,Vec3.ZERO);
					linesBuf.set(3,width/2, depth/2, arrowSize);
					linesBuf.set(4,Vec3.ZERO);
					linesBuf.set(5,width/2 , -depth/2, arrowSize);
					linesBuf.set(6,Vec3.ZERO);
					linesBuf.set(7,-width/2 ,  depth/2, arrowSize);
					linesBuf.set(8,Vec3.ZERO);
					linesBuf.set(9,-width/2 , -depth/2, arrowSize);
					
					
					// A box body, a green front quad, a cone, the five lines and a wire quad
					// closing the far rectangle, all moved to the interpolated transform.
					IShapeRepresentation rep = Aggregation.of(new IShapeRepresentation[] {
						new Box(new Vec3(-width/2, -depth/2, -height/2), new Vec3(width, depth, height), null).withColor(Color4b.DARK_GREY),
						new Quad(new Vec3(width - 0.25f*screenScale,0,0), new Vec3(0,0,height - 0.25f*screenScale), null).withColor(Color4b.GREEN).at(-(width - 0.25f*screenScale)/2, depth/2*1.01f, -(height - 0.25f*screenScale)/2),
						new Cone(screenScale/2, screenScale, screenScale, null, 8, true).withColor(Color4b.GREY).at(new Vec3(0, 0, screenScale/2), Orientation.AXIS_Z),
						new Lines(linesBuf),
						new Quad(new Vec3(width,0,0), new Vec3(0,depth, 0), null).wired().at(-width/2, -depth/2, arrowSize)
					}).at(scratchTransform);
					
					ShapeRenderer.renderShape(renderer, false, true, null, new IShapeRepresentation[] {rep});
				}			
			}				
		}
	}
	/**
	 * Reuses one instance and re-instances it only when the chosen model's ID changes. With no
	 * model chosen, a loaded instance is destroyed asynchronously but still returned; render uses
	 * it only when a model is chosen.
	 */
	private ModelInstance getPreviewInstance() {		
		ModelAsset2 asset = this.previewModel;
		
		if(asset != null) {
			if(previewInstance == null || !asset.getAsyncModel().getID().equals(previewInstance.getModelID())) {
				if(previewInstance == null) {
					previewInstance = new ModelInstance();
				}
				
				previewInstance.instanciate(asset.getAsyncModel());
			}
		}else {
			if(previewInstance != null && previewInstance.getModelID() != null) {
				previewInstance.destroyAsync();
			}
		}
		
		return previewInstance;
	}
	
	
	
	
	/**
	 * With a spline open, only that spline can be picked; otherwise every spline in the active
	 * world can.
	 */
	public final void renderPicking(Renderer renderer, Picker picker) {
		EditorCameraController screen = screenContext.getActiveController();
		ICamera camera;
		
		camera = screen.getActiveCamera();
		
		this.pickingRenderer.setCamera(camera);
		
		Spline spline;
		if((spline = this.getSpline()) != null) {
			this.pickingRenderer.render(renderer,spline, picker);
		}else if(editorContext.getActiveWorld() != null) {
			for(Map.Entry<String,Spline> entry : editorContext.getActiveWorld().getAssets().getSplineEntries()) {
				spline = entry.getValue();
				this.pickingRenderer.render(renderer,spline, picker);
			}
		}				
	}
	
	
	
	/**
	 * Two extension filters, for spline.json and spline.xml, sharing one description string.
	 */
	public static Array<Predicate<File>> getSplineFilters(){
		Array<Predicate<File>> fileFilters;

		(fileFilters		= new Array<>())	.add		(new ExtensionFileFilter("spline.json", Strings.splineFilex));
		fileFilters																			.add		(new ExtensionFileFilter("spline.xml", Strings.splineFilex));		
		
		return fileFilters;
	}
}
