/*
 * Shows a ModelInstance in a 3D widget through a ModelInstanceView, with a popup options menu for
 * projection, lighting and render-mode flags, and turns single left clicks into picks of
 * GeometryData. init attaches the controller to a context and an instance, and render draws
 * nothing until then. On each frame render installs the menu once the model has loaded, enables
 * controller updates and input only while input is active, runs any click stored by onMouseClicked
 * through the picker, and then draws. The picker renders the model with renderOptions, whose
 * picking settings point back at that picker, and passes geometry hits to the
 * GeometryPickCallback.
 */
package ixledex.tool.ui.modeleditor;

import app.AppContext;
import app.Strings;
import app.CameraController;

import ixledex.tool.plugin.ui.widget.Panel3D;

import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.input.IInput;
import com.ixledex.math.Area;
import com.ixledex.math.Point;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.opengl.helper.Pickable;
import com.ixledex.opengl.helper.Picker;
import com.ixledex.opengl.helper.PickingEvent;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.renderer.Renderer;
import com.ixledex.scene.ISceneViewRenderable;
import com.ixledex.scene.SceneView;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.MenuPopup;
import com.ixledex.ui.widget.RadioButton;
import com.ixledex.ui.widget.RadioGroup;
import com.ixledex.ui.widget.Widget;

import java.util.Set;

public class ModelPreviewPanel extends Panel3D implements IDestroyable, ISceneViewRenderable {

	/** Editor context */
	private AppContext viewContext;
	/** Preview controller */
	private final ModelInstanceView previewController = new ModelInstanceView();
	/** Listener for picked geometry */
	private GeometryPickCallback pickListener;
	/** Picking position */
	private Point pendingClick;
	/** Menu reference */
	protected final MenuPopup optionsMenu;
	/** Options */
	protected final Label adjustViewLabel;
	/**
	 * These check boxes are shown only when the loaded model supports them (see
	 * updateMenuVisibility). Transparent, skeleton and joint axis are mirrored into render-mode
	 * bits by updateProjection.
	 */
	private final CheckBox transparentCheck;
	private final CheckBox skeletonCheck;
	private final CheckBox jointAxisCheck;
	private final CheckBox jointNameCheck;
	private final CheckBox lightRelToModelCheck;
	/**
	 * Both radio buttons share one RadioGroup, with perspective selected in the constructor; a
	 * change sets the orthographic flag on the controller's model view.
	 */
	protected final RadioButton perspectiveButton;
	protected final RadioButton orthographicButton;
	/** Render options */
	private final RenderOptions renderOptions;
	
	/**
	 * Picks run only from render, one per stored click. This Pickable decides which events count,
	 * what is drawn for picking and where hits go.
	 */
	private final Picker picker = new Picker(new Pickable() {
		
		@Override
		public final boolean pickEvent(IGLApi api, PickingEvent event, Area area) {
			// Only a left click is accepted as a picking event, and render always passes
			// LeftClick.
			if (event == PickingEvent.LeftClick) {
				return true;}
			else {return false;}
		}
		
		// A miss needs no action; render clears the stored click whether or not anything was hit.
		@Override
		public final void pickMissed(IGLApi api, PickingEvent event, Area area) {}
		
		@Override
		public final void renderObjects(IGLApi api, SceneView view, Picker picker) {
			// Draws nothing until an instance is attached and its model has loaded. The
			// renderOptions used here carry picking settings that point at this picker.
			ModelInstance i = previewController.getModelInstance();
			if (i != null) {
				Model m = i.getModelIfLoaded();
				if (m != null) {
					Renderer.render(api, m, renderOptions);}
				}
		}
		
		@Override
		public final void processPicked(IGLApi api, PickingEvent event, Area area, Object picked, Set<Object> pickedSet) {
			// Only GeometryData hits reach the callback; onMouseClicked queues a click only while
			// a callback is set.
			if (picked instanceof GeometryData) {
				GeometryData g = (GeometryData) picked;
				pickListener.onGeometryPicked(g);}
		}
	});
	
	/**
	 * Constructor
	 */
	public ModelPreviewPanel() {
		super();
		// One style name is shared by all check boxes, and another by both radio buttons.
		String checkStyle = "menuCheckButton-default";
		String radioStyle = "menuRadioButton-default";
		// Menu
		adjustViewLabel = new Label(Strings.adjustView);
		transparentCheck = new CheckBox(new Label(Strings.transparent));
		transparentCheck.setCheckStyle(checkStyle);
		skeletonCheck = new CheckBox(new Label(Strings.renderSkeleton));
		skeletonCheck.setCheckStyle(checkStyle);
		jointAxisCheck = new CheckBox(new Label(Strings.renderJointAxis));
		jointAxisCheck.setCheckStyle(checkStyle);
		jointNameCheck = new CheckBox(new Label(Strings.renderJointName));
		jointNameCheck.setCheckStyle(checkStyle);
		lightRelToModelCheck = new CheckBox(new Label(Strings.lightRelToModel));
		lightRelToModelCheck.setCheckStyle(checkStyle);
		perspectiveButton = new RadioButton(new Label(Strings.perspective));
		perspectiveButton.setCheckStyle(radioStyle);
		orthographicButton = new RadioButton(new Label(Strings.orthographic));
		orthographicButton.setCheckStyle(radioStyle);
		RadioGroup modelGroup = new RadioGroup();
		modelGroup.add(perspectiveButton);
		modelGroup.add(orthographicButton);
		modelGroup.setSelected(perspectiveButton);
		// The menu order is: view reset, projection choice, light option, a separator, then the
		// per-model display options.
		optionsMenu = new MenuPopup();
		optionsMenu.add(adjustViewLabel);
		optionsMenu.add(perspectiveButton);
		optionsMenu.add(orthographicButton);
		optionsMenu.add(lightRelToModelCheck);
		optionsMenu.addSeparator();
		optionsMenu.add(transparentCheck);
		optionsMenu.add(skeletonCheck);
		optionsMenu.add(jointAxisCheck);
		optionsMenu.add(jointNameCheck);
		// 3D widget
		setInsets(0, 0, 0, 0);
		// Registers this panel as the scene renderable, so its own render method draws the
		// preview.
		setRenderable(this);
		setClearDepth(true);
		// Listeners
		adjustViewLabel.addActionListener(event -> resetView());
		// Returns after the perspective case because only one button can be selected; any other
		// selection leaves the view unchanged.
		modelGroup.addChangeListener(event -> {
			if (modelGroup.getSelected() == perspectiveButton) {
				previewController.getModelView().setOrthoView(false);
				return;}
			if (modelGroup.getSelected() == orthographicButton) {
				previewController.getModelView().setOrthoView(true);}
		});
		// Passes the new state to the controller's highlighted flag, then sets the check box to
		// the value it already reports.
		lightRelToModelCheck.addChangeListener(event -> {
			boolean s = lightRelToModelCheck.isSelected();
			previewController.setHighlighted(s);
			lightRelToModelCheck.setSelected(s);
		});
		// These three change render-mode bits on the model instance. The joint name check box sets
		// a controller flag instead.
		transparentCheck.addChangeListener(event -> updateProjection());
		skeletonCheck.addChangeListener(event -> updateProjection());
		jointAxisCheck.addChangeListener(event -> updateProjection());
		jointNameCheck.addChangeListener(event -> previewController.setShowJointNames(jointNameCheck.isSelected()));
		// Initialize render options
		renderOptions = new RenderOptions();
		// Bounding volume options are set to 0, and picking is not limited to the root model.
		renderOptions.setBoundingVolumeOptions(0);
		renderOptions.setPicking(true);
		renderOptions.setPickingPicker(picker);
		renderOptions.setPickingRootModelOnly(false);
	}
	
	/**
	 * Update render mode flags from the check boxes
	 */
	private void updateProjection() {
		// Starts from the current mode so unrelated bits survive, and each check box sets or
		// clears only its own bits. getModelInstance() must be non-null when a check box changes.
		// Example: mode 1 with transparent selected and the others cleared gives 1|8 = 9, then 9 &
		// ~1 = 8.
		int mode = previewController.getModelInstance().renderOptions.getRenderMode();
		// Bits 8 and 1 are kept opposite: transparent sets 8 and clears 1, otherwise the reverse.
		if (transparentCheck.isSelected()) {
			mode |= 8;
			mode &= ~1;
		} else {
			mode |= 1;
			mode &= ~8;}
		if (skeletonCheck.isSelected()) {
			mode |= 0x2000;
		} else {
			mode &= ~0x2000;}
		if (jointAxisCheck.isSelected()) {
			mode |= 0x8000;
		} else {
			mode &= ~0x8000;}
		previewController.getModelInstance().renderOptions.setRenderMode(mode);
	}
	
	/**
	 * Called from init and from render once a model is ready. It installs the menu only for a
	 * ready model and syncs the check boxes from the controller's render options.
	 */
	private void updateMenuVisibility() {
		boolean isModelReady = previewController.isModelReady();
		// Set menu popup
		setMenuPopup(isModelReady ? optionsMenu : null);
		if (!isModelReady) {
			return;}
		// Skeleton
		Model m = previewController.getModel();
		boolean hasSkeleton = m.skeleton != null;
		// Transparent is offered only when getMeshes(0) is non-empty and the render options have
		// lights.
		transparentCheck.setVisible(!m.getMeshes(0).isEmpty() && previewController.getRenderOptions().getLights() != null);
		skeletonCheck.setVisible(hasSkeleton);
		jointAxisCheck.setVisible(hasSkeleton);
		jointNameCheck.setVisible(hasSkeleton);
		// Selection
		int renderMode = previewController.getRenderOptions().getRenderMode();
		// Selection is read back from the same bits updateProjection writes. For example, mode 9
		// selects transparent (9 & 8 = 8) but neither skeleton nor joint axis.
		transparentCheck.setSelected((renderMode & 8) != 0);
		skeletonCheck.setSelected((renderMode & 0x2000) != 0);
		jointAxisCheck.setSelected((renderMode & 0x8000) != 0);
		jointNameCheck.setSelected(previewController.isShowingJointNames());
	}
	
	/**
	 * Stores the context that render needs before it draws anything, attaches the instance to the
	 * controller, and refreshes the menu.
	 */
	public void init(AppContext context, ModelInstance instance) {
		viewContext = context;
		previewController.attach(context, this, instance);
		updateMenuVisibility();
	}
	
	public final void setShowLoading(boolean b) {
		previewController.setDrawPlaceholder(b);
	}
	
	public final boolean isShowLoading() {
		return previewController.isDrawPlaceholder();
	}
	
	private void setLightRelToModel(boolean v) {
		previewController.setHighlighted(v);
		lightRelToModelCheck.setSelected(v);
	}
	
	public final boolean isLightRelToModel() {
		return previewController.isHighlighted();
	}
	
	public final boolean isPaused() {
		return previewController.isFrozenTime();
	}
	
	public final void setPaused(boolean b) {
		previewController.setFrozenTime(b);
	}
	
	public void setCameraInputController(CameraInputFilter controller) {
		previewController.setCameraInputFilter(controller);
	}
	
	/**
	 * The view is reset by activating the controller again.
	 */
	public final void resetView() {
		previewController.activate();
	}
	
	public CameraController getCameraSelector() {
		return previewController.getModelView();
	}
	
	@Override
	protected void notifyEvent(UI ui, Widget.NotifyEvent event) {
		super.notifyEvent(ui, event);
		// On resize the controller's view is refreshed to match the new panel size.
		if (event == Widget.NotifyEvent.resized) {
			previewController.refreshView();}
	}
	
	@Override
	public void render(IGLApi api, SceneView view) {
		// Nothing is drawn or picked before init supplies a context.
		if (viewContext == null) {
			return;}
		// A model that loads after init gets its menu here; once the menu is set, this check stops
		// firing.
		if (previewController.isModelReady() && getMenuPopup() == null) {
			updateMenuVisibility();}
		// Controller updates run only while this panel takes input, so a subclass that narrows
		// isInputActive also pauses updates.
		boolean active = isInputActive(viewContext.getUI());
		previewController.setUpdatesEnabled(active);
		// Forward input when active
		if (active) {
			processInput(view, viewContext.getInput());}
		// A stored click waits until the model is ready. It is then picked once over a zero-size
		// area at the click point and cleared.
		if (pendingClick != null && previewController.isModelReady()) {
			Area a = new Area(pendingClick.x, pendingClick.y, 0, 0);
			picker.processPicking(api, view, PickingEvent.LeftClick, a);
			pendingClick = null;
		}
		previewController.draw(api, view);
	}
	
	@Override
	public void destroy(IGLApi api) {
		previewController.destroy(api);
	}
	
	@Override
	protected boolean isInputActive(UI ui) {
		CameraInputFilter controller = previewController.getCameraInputFilter();
		// When a camera input filter is set, it alone decides; without one, the Panel3D rule
		// applies.
		return (controller != null && controller.isCameraInputActive(ui)) || (controller == null && super.isInputActive(ui));
	}
	
	/**
	 * Empty hook that render calls only while input is active; subclasses can override it to read
	 * input.
	 */
	public void processInput(SceneView cam, IInput in) {}
	
	public final ModelInstance getModelInstance() {
		return previewController.getModelInstance();
	}
	
	@Override
	protected boolean onMouseClicked(UI ui, MouseEvent event) {
		boolean e = super.onMouseClicked(ui, event);
		// Only a single click of button 1 over the panel, with a callback set, is queued. The
		// super result is returned unchanged, so queuing never consumes the event.
		if (isMouseOver() && event.getClickCount() == 1 && event.getButton() == 1 && pickListener != null) {
			pendingClick = event.getPoint();}
		return e;
	}
	
	public void setPickCallback(GeometryPickCallback callback) {
		pickListener = callback;
	}
	
	/**
	 * Callback for picked geometry
	 */
	public interface GeometryPickCallback {
		
		public void onGeometryPicked(GeometryData geometry);
	}
}
