/*
 * Panel for a model cutting plane. The check box shows or hides the plane controls, the three axis
 * labels turn the plane's normal to X, Y or Z, and the remaining controls flip the kept side and
 * request a cut. All state lives in one PlaneObject. Changes leave through planeChangeListener and
 * through events posted on the AppContext. The visibility of planePanel is the active flag that
 * PlaneRenderer checks before it draws. An incoming ValueWrapper event leaves the plane active
 * only if it carries this planeObject.
 */
package ixledex.tool.plugin.ui.component.plane;

import app.AppContext;
import app.ClipPlane;
import app.Eager;
import app.Bound;
import app.LangChangedEvent;
import app.Overlay3D;
import app.Strings;
import app.Subscribes;
import app.TransformAction;
import app.ValueWrapper;

import com.ixledex.math.Plane;
import com.ixledex.math.Vec3;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

import java.util.function.Consumer;

/**
 * Komponenta pro editovani pozice roviny pro rezani modelu i smeru jejich normaly.
 */
@Eager
@WidgetXml("/ixledex/tool/plugin/ui/component/plane/plane-component.ui.json")
public class PlaneComponent extends Panel {

	@Bound
	private AppContext				tool;

	@Bound
	private PlaneRenderer			planeRenderer;

	@BindToName("plane-button")
	private CheckBox				button;

	@BindToName("plane-buttonTip")
	private Label					buttonTip;

	@BindToName("plane-planePanel")
	private Panel					planePanel;

	@BindToName("plane-setX")
	private Label					setX;

	@BindToName("plane-setY")
	private Label					setY;

	@BindToName("plane-setZ")
	private Label					setZ;

	@BindToName("plane-inverseSide")
	private CheckBox				inverseSide;

	@BindToName("plane-fillCut")
	private CheckBox				fillCut;

	@BindToName("plane-cut")
	private Label					cut;

	private final PlaneObject		planeObject				= new PlaneObject();

	/**
	 * The default listener does nothing, so setActive can call it without a null check until
	 * setPlaneChangeListener replaces it.
	 */
	private Consumer<Plane>			planeChangeListener 	= (plane) -> {};

	@BindAutoInit
	public final void widgetAutoInit() {
		// Binding happens before any listener is attached, because the listeners below use the
		// bound widgets.
		bindTo(this);
		buttonTip.setTextObject(Strings.planeCutter);
		inverseSide.setTextObject(Strings.planeInverseSide);
		fillCut.setTextObject(Strings.planeFillCutArea);
		cut.setTextObject(Strings.planeCut);

		// The new state is taken from the check box; setActive keeps the check box in step when the
		// plane is switched elsewhere.
		button.addChangeListener((event) -> {
			// prepina aktivni stav roviny
			setActive(button.isSelected(), true);
		});
		// Each axis label posts a TransformAction, but only if the rotation actually changed.
		setX.addActionListener((event) -> applyAxis(Vec3.AXIS_X));
		setY.addActionListener((event) -> applyAxis(Vec3.AXIS_Y));
		setZ.addActionListener((event) -> applyAxis(Vec3.AXIS_Z));
		// Flipping the side updates the plane in place and posts no action.
		inverseSide.addChangeListener((event) -> planeObject.setInverseSide(inverseSide.isSelected()));
		cut.addActionListener((event) -> cutPlane());
		// Called once here so the axis labels have text from the start, and not only after a
		// language change.
		onLangChanged();
	}
	
	@Subscribes(eventType = LangChangedEvent.class)
	public final void onLangChanged() {
		// The text is rebuilt on each language change by filling the axis letter into the current
		// planeAlong pattern.
		setX.setTextObject(Strings.planeAlong.format(new Object[]{"X"}));
		setY.setTextObject(Strings.planeAlong.format(new Object[]{"Y"}));
		setZ.setTextObject(Strings.planeAlong.format(new Object[]{"Z"}));
	}

	/**
	 * Vraci pluggable renderer, ktery renderuje plochu roviny.
	 */
	public Overlay3D.OverlayElement getPluggableRenderer() {
		return planeRenderer;
	}

	/** Zjistuje, zda je komponenta pro rezani modelu aktivni. */
	public boolean isActive() {
		return planePanel.isVisible();
	}

	/**
	 * Zapina nebo vypina rezaci rovinu modelu.
	 * @param active true pro zapnuti roviny, false pro vypnuti
	 * @param triggerEvent true pro vyvolani udalosti o zmene, false bez udalosti
	 */
	public void setActive(boolean active, boolean triggerEvent) {
		// A call with the current state returns at once, so neither the listener nor the event
		// fires twice for the same state.
		if (active == planePanel.isVisible()) {
			return;
		}
		planePanel.setVisible(active);
		button.setSelected(active);
		if (active) {
			// The listener receives the plane instance that PlaneObject keeps and updates, not a
			// copy.
			planeChangeListener.accept(planeObject.getPlane());
			if (triggerEvent) {
				tool.post(new ValueWrapper(planeObject));
			}
		} else {
			planeChangeListener.accept(null);
			if (triggerEvent) {
				tool.post(new ValueWrapper(null));
			}
		}
	}

	/** Pri zmene vyberu se vola s triggerEvent false. */
	@Subscribes(eventType = ValueWrapper.class)
	public void onUnselectEvent(Object object) {
		// Any value other than this planeObject, including null, deactivates the plane. Passing
		// false keeps this path from posting another ValueWrapper.
		setActive(object == planeObject, false);
	}

	private void applyAxis(Vec3 axis) {
		TransformAction action;
		// A null result means the plane was already aligned to that axis, so there is nothing to
		// post.
		if ((action = planeObject.alignToAxis(axis)) != null) {
			tool.post(action);
		}
	}

	private void cutPlane() {
		// The cut control stays disabled until the postAndThen callback runs, which blocks a
		// second cut while one is pending.
		cut.setEnabled(false);
		// The plane is cloned, so edits made after this point do not change the plane carried by
		// ClipPlane.
		tool.postAndThen(new ClipPlane(planeObject.getPlane().clone(), fillCut.isSelected()), () -> {
			cut.setEnabled(true);
		});
	}

	// ---- gettery ----

	public AppContext getTool() {
		return tool;
	}

	public PlaneRenderer getPlaneRenderer() {
		return planeRenderer;
	}

	public CheckBox getButton() {
		return button;
	}

	public Label getButtonTip() {
		return buttonTip;
	}

	public Panel getPlanePanel() {
		return planePanel;
	}

	public Label getSetX() {
		return setX;
	}

	public Label getSetY() {
		return setY;
	}

	public Label getSetZ() {
		return setZ;
	}

	public CheckBox getInverseSide() {
		return inverseSide;
	}

	public CheckBox getFillCut() {
		return fillCut;
	}

	public Label getCut() {
		return cut;
	}
	
	public Consumer<Plane> getPlaneChangeListener() {
		return planeChangeListener;
	}
	
	public PlaneObject getPlaneObject() {
		return planeObject;
	}

	public void setPlaneChangeListener(Consumer<Plane> planeChangeListener) {
		this.planeChangeListener = planeChangeListener;
	}

}
