/*
 * Extends the model preview with a SkeletonOverlay that draws the instance's joints and selects
 * them on hover and click. It adds an XML-bound joint list, filled from the skeleton's bind pose
 * when the model loads. init runs the parent init first, so the controller is attached before the
 * overlay takes the scene view and instance as its target. Camera input is withheld while the
 * pointer is over the joints panel or its toggle, and the same test gates joint picking.
 */
package ixledex.tool.ui.modeleditor;

import app.AppContext;
import app.Strings;

import com.ixledex.io.event.MouseEvent;
import com.ixledex.model.Joint;
import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.scene.SceneView;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.List;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.SelectButton;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

@WidgetXml("/ixledex/tool/ui/modeleditor/previewwithjoints-panel.ui.xml")
public class ModelPreviewWithJointPanel extends ModelPreviewPanel implements IDestroyable {
	/** Joint controller */
	private final SkeletonOverlay jointController = new SkeletonOverlay();
	/** Joint components */
	@BindToName("modelpreviewjoints-jointspanel")
	private Panel jointsPanel;
	@BindToName("modelpreviewjoints-title")
	private Label jointsTitle;
	@BindToName("modelpreviewjoints-joints")
	private List<Joint> jointsList;
	@BindToName("modelpreviewjoints-showhide")
	private SelectButton showHideButton;
	
	@Override
	public void init(AppContext context, ModelInstance instance) {
		super.init(context, instance);
		jointController.setTarget(getSceneView().getView(), instance);
		// The list is emptied first so joints from a previous instance do not linger. It is filled
		// only in the load callback, and only when the model has a skeleton.
		jointsList.setElements((Object[]) null);
		if (instance != null) {
			instance.onLoad(p -> {
				Model m = ((ModelInstance) p).getInternalModelIfLoaded();
				if (m.skeleton != null) {
					jointsList.setElements(m.skeleton.getBindPose().joints);}
			});
		}
	}
	
	public final void setListener(JointSelection listener) {
		jointController.setSelection(listener);
	}
	
	@BindAutoInit
	public final void widgetAutoInit() {
		bindTo(this);
		jointsTitle.setTextObject(Strings.jointList);
		// The joints panel starts hidden and then follows the toggle button's selected state.
		jointsPanel.setVisible(false);
		showHideButton.addChangeListener(event -> jointsPanel.setVisible(showHideButton.isSelected()));
	}
	
	@Override
	public void render(IGLApi api, SceneView view) {
		super.render(api, view);
		// The overlay is drawn after the preview frame, and only once it has a target.
		if (jointController.hasTarget()) {
			jointController.render(api);}
	}
	
	@Override
	protected boolean isInputActive(UI ui) {
		return super.isInputActive(ui) && updateProjection();
	}
	
	/** True when the mouse is not over the joints panel or its toggle button */
	private boolean updateProjection() {
		return !jointsPanel.isMouseOver() && !jointsPanel.isMouseDown() && !showHideButton.isMouseOver();
	}
	
	@Override
	protected boolean onMouseMoved(UI ui, MouseEvent event) {
		boolean e = super.onMouseMoved(ui, event);
		// When preSelect reports true, a change is fired and the event is consumed; otherwise the
		// parent result stands.
		if (updateProjection() && jointController.hasTarget() && jointController.preSelect(event.getPoint())) {
			fireChange();
			return true;
		}
		return e;
	}
	
	@Override
	protected boolean onMouseClicked(UI ui, MouseEvent event) {
		// The parent runs first, so one click can both queue a geometry pick and select a joint.
		boolean e = super.onMouseClicked(ui, event);
		if (updateProjection() && jointController.hasTarget() && jointController.select(event.getPoint())) {
			fireChange();
			return true;
		}
		return e;
	}
	
	public Joint getSelectedJoint() {
		return jointsList.getSelectedElement();
	}
	
	public List<Joint> getJoints() {
		return jointsList;
	}
}
