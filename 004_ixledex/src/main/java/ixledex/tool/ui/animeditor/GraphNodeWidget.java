/*
 * Builds the editing panel for one animation graph node, picking its widgets from the node's
 * runtime type. Each register method creates a params panel, wires widgets whose listeners write
 * to the node between fireBeforeChange and fireAfterChange, and adds a ParamBinding that later
 * copies node values back into those widgets. The lazily created bindings list is the shared
 * state; updateParams, updateAnimations, updateInputs and update fan out to every binding in it.
 * The generic sliders and parameter combo boxes read and write node properties by reflection,
 * deriving getter and setter names from a property name. The popup menu gains add/remove input
 * items only when the node's class declares addInput.
 */
package ixledex.tool.ui.animeditor;

import app.Logger;
import app.Strings;

import ixledex.tool.plugin.ui.WidgetLoader;

import com.ixledex.animation.Animation;
import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.animation.graph.AnimNode;
import com.ixledex.animation.graph.BlendDirectionalNode;
import com.ixledex.animation.graph.BlendNode;
import com.ixledex.animation.graph.BlendPerJointNode;
import com.ixledex.animation.graph.GraphNode;
import com.ixledex.animation.graph.PostureOffsetNode;
import com.ixledex.animation.graph.RandomNode;
import com.ixledex.animation.graph.SwitchNode;
import com.ixledex.animation.graph.TransitionNode;
import com.ixledex.io.log.Log;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.MenuPopup;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Slider2;
import com.ixledex.ui.widget.TextField;
import com.ixledex.util.Array;
import com.ixledex.util.Reflection;

import java.lang.reflect.Method;

public class GraphNodeWidget extends ixledex.tool.ui.grapheditor.GraphNodeWidget<GraphNode> {

	/**
	 * Created by the first addBinding call and null before it, which is why every fan-out method
	 * checks for null.
	 */
	private Array<ParamBinding> bindings;

	/**
	 * Assigned only in registerPopupMenu when the node declares addInput; stays null otherwise, so
	 * rebuildInputLabels must guard it.
	 */
	private Menu removeInputMenu;

	/**
	 * Asks each binding to re-read node values into its widgets; a node type that registered
	 * nothing makes this a no-op.
	 */
	public final void updateParams() {
		if (bindings != null) {
			for (ParamBinding binding : bindings) {
				binding.updateParams2();
			}
		}
	}

	/**
	 * Only the AnimNode binding uses the list itself; parameter combo bindings treat this call as
	 * a signal to reload parameter names.
	 */
	public final void updateAnimations(Array<Animation> list) {
		if (bindings != null) {
			for (ParamBinding binding : bindings) {
				binding.updateAnimations2(list);
			}
		}
	}

	/**
	 * Only toggles the remove-input item: with zero inputs it is disabled, with one or more it is
	 * enabled.
	 */
	private void rebuildInputLabels() {
		GraphNode graphNode = getNode();
		if (removeInputMenu != null) {
			removeInputMenu.setEnabled(graphNode.getNumInputs() > 0);
		}
	}

	@Override
	protected final void updateInputs() {
		// Bindings (for example the conditions panel) are refreshed first, then the base class
		// updates its own input widgets.
		if (bindings != null) {
			for (ParamBinding binding : bindings) {
				binding.updateInputs2();
			}
		}
		super.updateInputs();
	}

	@Override
	public void update(UI ui, long tpf) {
		if (bindings != null) {
			for (ParamBinding binding : bindings) {
				binding.update3();
			}
		}

		GraphNode graphNode = getNode();
		outputWidget.setActive(graphNode.isActive());
		// An input shows as active only when both the node and that specific input are active.
		for (int i = 0; i < graphNode.getNumInputs(); i++) {
			getInputWidget(i).setActive(graphNode.isActive() && graphNode.isInputActive(i));
		}

		super.update(ui, tpf);
	}

	/**
	 * Four refresh hooks; each register method fills in the ones its widgets need and leaves the
	 * rest empty. update3 runs on every update call.
	 */
	interface ParamBinding {
		void update3();
		void updateParams2();
		void updateAnimations2(Array<Animation> list);
		void updateInputs2();
	}

	public GraphNodeWidget(GraphPanel panel, GraphNodeAdapter model) {
		super(panel, model);
	}

	private GraphPanel attachPopupMenu() {
		return (GraphPanel) graphPanel;
	}

	@Override
	protected final void register() {
		// The first matching instanceof branch wins. A PostureOffsetNode, or any other type, gets
		// no params panel and no bindings.
		GraphNode graphNode = getNode();
		if (graphNode instanceof AnimNode) {
			registerAnimNode((AnimNode) getNode());
		}
		else
		if (graphNode instanceof BlendNode) {
			registerBlendNode((BlendNode) getNode());
		}
		else
		if (graphNode instanceof SwitchNode) {
			registerSwitchNode((SwitchNode) getNode());
		}
		else
		if (graphNode instanceof RandomNode) {
			registerRandomNode((RandomNode) getNode());
		}
		else
		if (graphNode instanceof TransitionNode) {
			registerTransitionNode((TransitionNode) getNode());
		}
		else
		if (graphNode instanceof BlendDirectionalNode) {
			registerBlendDirectionalNode((BlendDirectionalNode) getNode());
		}
		else
		if (graphNode instanceof BlendPerJointNode) {
			registerBlendPerJointNode((BlendPerJointNode) getNode());
		}
		else
		if (graphNode instanceof PostureOffsetNode) {
			getNode();
		}
	}

	/**
	 * Lets the user pick the node's animation from the skeleton's animations; a change stores the
	 * name and points the track at the animation.
	 */
	private void registerAnimNode(final AnimNode GraphNode) {
		final Panel PARAMS_PANEL = createParamsPanel();
		final ComboBox<Animation> ANIMATION = registerWidget(PARAMS_PANEL, ComboBox.class, Strings.motion, 0);
		ANIMATION.addChangeListener(event -> {
					// Writes happen only while the combo box reports isValueAdjusting, always
					// bracketed by fireBeforeChange and fireAfterChange.
					if (ANIMATION.isValueAdjusting()) {
						fireBeforeChange();
						Animation selectedAnim = ANIMATION.getSelectedElement();
						// An empty selection stores a null name and passes null to useAnimation.
						String animName = selectedAnim == null ? null : selectedAnim.name;
						GraphNode.setAnimationName(animName);
						GraphNode.getTrack().useAnimation(selectedAnim);
						fireAfterChange();
						((GraphPanel) graphPanel).computeLayers();
					}
				});

		addBinding(new ParamBinding() {

			@Override
			public final void update3() {
			}

			@Override
			public final void updateAnimations2(Array<Animation> list) {
				// The list is replaced before reselecting, so the node's current animation is
				// looked up in the fresh elements.
				ANIMATION.setElements(list);
				ANIMATION.setSelectedElement(GraphNode.getAnimation());
			}

			@Override
			public final void updateParams2() {
			}

			@Override
			public final void updateInputs2() {
			}
		});

		registerParamsPanel(PARAMS_PANEL);

		// Runs after the binding is added, so updateAnimations fills this combo box immediately
		// instead of waiting for the next refresh.
		Array<Animation> list = GraphPanel.getSkelAnimations(((GraphPanel) graphPanel).updateSpline(), true);
		updateAnimations(list);

	}

	/**
	 * Pairs a percent slider for the blend amount with a combo box that can bind the amount to a
	 * graph parameter.
	 */
	private void registerBlendNode(final BlendNode GraphNode) {
		final Panel PARAMS_PANEL = createParamsPanel();
		Slider2 amountSlider = createPercentSlider(GraphNode, "amount", PARAMS_PANEL);
		ComboBox<String> amountRef = createParamComboBox(GraphNode, "amountRef", PARAMS_PANEL);
		// The slider stays editable only while amountRef is null; the first combo entry is null
		// (see getParamNames), so choosing it is how a reference is cleared.
		amountSlider.setEnabled(GraphNode.getAmountRef() == null);
		amountRef.addChangeListener(event -> {
				amountSlider.setEnabled(GraphNode.getAmountRef() == null);
			});
		addBinding(new ParamBinding() {
			@Override
			public final void update3() {
			}
			@Override
			public final void updateParams2() {
				amountSlider.setPercent(GraphNode.getAmount());
			}
			@Override
			public final void updateAnimations2(Array<Animation> list) {
			}
			@Override
			public final void updateInputs2() {
			}
		});

		registerParamsPanel(PARAMS_PANEL);
	}

	/**
	 * The conditions editor is loaded as a separate widget and handed the graph panel and node to
	 * edit.
	 */
	private void registerTransitionNode(final TransitionNode GraphNode) {
		final Panel PARAMS_PANEL = createParamsPanel();
		final ConditionsPanel panel;
		try {
			panel = WidgetLoader.loadWidgetByClass(((GraphPanel) graphPanel).getTool(), ConditionsPanel.class, true);
		} catch (Throwable e) {
			Log.printStack(e);
			return;
		}
		registerWidget(PARAMS_PANEL, panel, toLabel("conditions"), 0);
		panel.setTransitionNode((GraphPanel) graphPanel, GraphNode);
		addBinding(new ParamBinding() {

			@Override
			public final void update3() {
			}

			@Override
			public final void updateAnimations2(Array<Animation> list) {
			}

			// Parameter and input refreshes are forwarded to the conditions panel, which manages
			// its own widgets.
			@Override
			public final void updateParams2() {
				panel.updateParams();
			}

			@Override
			public final void updateInputs2() {
				panel.updateInputs();
			}
		});

		registerParamsPanel(PARAMS_PANEL);
	}

	/**
	 * An integer slider for the selected input, an optional parameter reference that disables it,
	 * and a text field for blend duration.
	 */
	private void registerSwitchNode(final SwitchNode GraphNode) {
		final Panel PARAMS_PANEL = createParamsPanel();
		Slider2 selectedSlider = createIntSlider(GraphNode, "selected", PARAMS_PANEL);
		ComboBox<String> selectedRef = createParamComboBox(GraphNode, "selectedRef", PARAMS_PANEL);
		selectedSlider.setEnabled(GraphNode.getSelectedRef() == null);
		selectedRef.addChangeListener(event -> {
				selectedSlider.setEnabled(GraphNode.getSelectedRef() == null);
			});
		final TextField blendDuration = registerWidget(PARAMS_PANEL, TextField.class, toLabel("blendDuration"), -2);
		// The text field is filled once here; no binding re-reads blend duration later.
		blendDuration.setText(Float.toString(GraphNode.getBlendDuration()));
		blendDuration.addChangeListener(event -> {
				if (blendDuration.isValueAdjusting()) {
					fireBeforeChange();
					// The current duration is passed as the fallback value for
					// getTextAsFloatOrSet.
					GraphNode.setBlendDuration(blendDuration.getTextAsFloatOrSet(GraphNode.getBlendDuration()));
					fireAfterChange();
				}
			});

		addBinding(new ParamBinding() {

			@Override
			public final void update3() {
			}

			@Override
			public final void updateAnimations2(Array<Animation> list) {
			}

			@Override
			public final void updateParams2() {
				selectedSlider.setValue(GraphNode.getSelected());
			}

			@Override
			public final void updateInputs2() {
			}
		});

		registerParamsPanel(PARAMS_PANEL);
	}

	/**
	 * Same selected/selectedRef pair as the switch node, without a blend duration field.
	 */
	private void registerRandomNode(final RandomNode GraphNode) {
		final Panel PARAMS_PANEL = createParamsPanel();
		final Slider2 selectedSlider = createIntSlider(GraphNode, "selected", PARAMS_PANEL);
		ComboBox<String> selectedRef = createParamComboBox(GraphNode, "selectedRef", PARAMS_PANEL);
		selectedSlider.setEnabled(GraphNode.getSelectedRef() == null);
		selectedRef.addChangeListener(event -> {
				selectedSlider.setEnabled(GraphNode.getSelectedRef() == null);
			});

		addBinding(new ParamBinding() {

			@Override
			public final void update3() {
			}

			@Override
			public final void updateAnimations2(Array<Animation> list) {
			}

			@Override
			public final void updateParams2() {
				selectedSlider.setValue(GraphNode.getSelected());
			}

			@Override
			public final void updateInputs2() {
			}
		});

		registerParamsPanel(PARAMS_PANEL);
	}

	/**
	 * The angle slider works on 0..1 and converts to and from degrees in the range -180..180.
	 */
	private void registerBlendDirectionalNode(final BlendDirectionalNode GraphNode) {
		final Panel PARAMS_PANEL = createParamsPanel();
		final Slider2 angleSlider = registerWidget(PARAMS_PANEL, Slider2.class, toLabel("angle"), 0);
		angleSlider.setUseAdjustableButton(false);
		// Capping the slider at 1 makes its value match the percent that angleToPercent and
		// percentToAngle work with.
		angleSlider.setMaxValue(1);
		angleSlider.setValue(angleToPercent(GraphNode.getAngle()));
		angleSlider.setDisplayFormat("%.1f");
		angleSlider.addChangeListener(
			event -> {
				if (angleSlider.isValueAdjusting()) {
					fireBeforeChange();
					GraphNode.setAngle(percentToAngle(angleSlider.getPercent()));
					fireAfterChange();
		               }
			});

		final ComboBox<String> angleRef = createParamComboBox(GraphNode, "angleRef", PARAMS_PANEL);
		angleSlider.setEnabled(GraphNode.getAngleRef() == null);
		angleRef.addChangeListener(event -> {
				angleSlider.setEnabled(GraphNode.getAngleRef() == null);
			});

		addBinding(new ParamBinding() {

			@Override
			public final void update3() {
			}

			@Override
			public final void updateAnimations2(Array<Animation> list) {
			}

			@Override
			public final void updateParams2() {
				angleSlider.setPercent(angleToPercent(GraphNode.getAngle()));
			}

			@Override
			public final void updateInputs2() {
			}
		});

		registerParamsPanel(PARAMS_PANEL);
	}

	/**
	 * Maps 0..1 to -180..180: percent 0.75 gives 2 * 0.25 * 180 = 90 degrees, 0 gives -180, 1
	 * gives 180.
	 */
	private float percentToAngle(float percent) {
		return (2.0f * (percent - 0.5f)) * 180.0f;
	}

	/**
	 * Inverse of percentToAngle: 90 becomes 0.5, then 0.25, then 0.75. Angles beyond ±180 fall
	 * outside 0..1.
	 */
	final float angleToPercent(float angle) {
		angle = angle / 180.0f;
		angle = angle / 2.0f;
		angle = angle + 0.5f;
		return angle;
	}

	/**
	 * Adds the amount controls of a blend node plus a combo box for the joint where per-joint
	 * blending starts.
	 */
	private void registerBlendPerJointNode(final BlendPerJointNode GraphNode) {
		final Panel PARAMS_PANEL = createParamsPanel();
		final Slider2 amountSlider = createPercentSlider(GraphNode, "amount", PARAMS_PANEL);
		ComboBox<String> amountRef = createParamComboBox(GraphNode, "amountRef", PARAMS_PANEL);
		amountSlider.setEnabled(GraphNode.getAmountRef() == null);
		amountRef.addChangeListener(event -> {
				amountSlider.setEnabled(GraphNode.getAmountRef() == null);
			});
		final ComboBox<String> startJoint = registerWidget(PARAMS_PANEL, ComboBox.class, toLabel("startJoint"), -2);
		// Joint names are loaded once at registration; the binding below does not reload them.
		startJoint.setElements(GraphPanel.getJoints(((GraphPanel) graphPanel).updateSpline()));
		startJoint.setSelectedElement(GraphNode.getStartJoint());
		startJoint.addChangeListener(
			event -> {
				if (startJoint.isValueAdjusting()) {
					fireBeforeChange();
					GraphNode.setStartJoint(startJoint.getSelectedElement());
					fireAfterChange();
				}
			});

		addBinding(new ParamBinding() {

			@Override
			public final void update3() {
			}

			@Override
			public final void updateAnimations2(Array<Animation> list) {
			}

			@Override
			public final void updateParams2() {
				amountSlider.setPercent(GraphNode.getAmount());
			}

			@Override
			public final void updateInputs2() {
			}
		});

		registerParamsPanel(PARAMS_PANEL);
	}

	private void noop() {
	}

	/**
	 * Lazily creates the list, so bindings stays null for nodes that register none.
	 */
	private void addBinding(ParamBinding binding) {
		Array<ParamBinding> list = bindings;
		if (list == null) list = bindings = new Array<>();
		list.add(binding);
	}

	@Override
	protected void registerPopupMenu(MenuPopup menu) {
		super.registerPopupMenu(menu);
		final GraphNode graphNode = getNode();
		// getDeclaredMethod only sees methods declared on the node's exact class, not inherited
		// ones, so a subclass that merely inherits addInput gets no menu items.
		if (findDeclaredMethod(graphNode.getClass(), "addInput") != null) {
			menu.addSeparator();
			Menu item = new Menu();
			item.setTextObject(Strings.addInput);
			item.addActionListener((evt) -> {
				fireBeforeChange();
				// A failed call is logged and the input widgets are not refreshed, but
				// fireAfterChange still runs to close the change.
				if (invokeNoArgMethod(graphNode, "addInput")) {
					updateInputs();
				}
				fireAfterChange();
			});
			menu.add(item);
			removeInputMenu = new Menu();
			removeInputMenu.setTextObject(Strings.removeInput);
			removeInputMenu.addActionListener((evt) -> {
				fireBeforeChange();
				if (invokeNoArgMethod(graphNode, "removeInput")) {
					updateInputs();
					// After removing, the item's enabled state is recomputed so it disables once
					// the input count reaches zero.
					rebuildInputLabels();
				}
				fireAfterChange();
			});
			menu.add(removeInputMenu);
		}
	}

	/**
	 * Index 0 is always null, meaning "no parameter reference"; without an anim graph the result
	 * is just that one null entry.
	 */
	private String[] getParamNames() {
		Array<String> list = new Array<>();
		list.add(null);
		AnimGraph animGraph = ((GraphPanel) graphPanel).getAnimGraph();
		if (animGraph != null) {
			list.addElements(animGraph.getParams().keySet());
		}
		String[] array = new String[list.size()];
		list.toArray(array);
		return array;
	}

	/**
	 * Shared by every node type with a *Ref property: lists graph parameter names and writes the
	 * chosen one through the property's String setter.
	 */
	private ComboBox<String> createParamComboBox(final GraphNode GraphNode, final String propertyName, Panel panel) {
		final ComboBox<String> amountRef = registerWidget(panel, ComboBox.class, toLabel(propertyName), -1);
		amountRef.setElements(getParamNames());
		amountRef.setSelectedElement(getProperty(GraphNode, propertyName));
		amountRef.addChangeListener(
			event ->  {
				if (amountRef.isValueAdjusting()) {
					fireBeforeChange();
					setProperty(
						GraphNode, propertyName, amountRef.getSelectedElement(), String.class);
					fireAfterChange();
						}
			});
		addBinding(new ParamBinding() {

			@Override
			public final void update3() {
			}

			@Override
			public final void updateAnimations2(Array<Animation> list) {
				// Both refresh hooks reload names and reselect the node's current reference, since
				// the parameter set may have changed.
				amountRef.setElements(getParamNames());
				amountRef.setSelectedElement(getProperty(GraphNode, propertyName));
			}

			@Override
			public final void updateParams2() {
				amountRef.setElements(getParamNames());
				amountRef.setSelectedElement(getProperty(GraphNode, propertyName));
			}

			@Override
			public final void updateInputs2() {
			}
		});
		return amountRef;
	}

	/**
	 * Reads the property through its getter as an Integer and writes the slider value back through
	 * an int-typed setter.
	 */
	private Slider2 createIntSlider(final GraphNode GraphNode, final String propertyName, Panel panel) {
		final Slider2 selectedSlider = registerWidget(panel, Slider2.class, toLabel(propertyName), 0);
		selectedSlider.setUseAdjustableButton(false);
		selectedSlider.setValue((Integer) getProperty(GraphNode, propertyName));
		selectedSlider.addChangeListener(
			event -> {
				if (selectedSlider.isValueAdjusting()) {
					fireBeforeChange();
					setProperty(GraphNode, propertyName,
							Integer.valueOf((int) selectedSlider.getValue()), int.class);
					fireAfterChange();
				}
			});
		return selectedSlider;
	}

	/**
	 * Stores the float property as the slider's percent, reading and writing it unchanged.
	 */
	private Slider2 createPercentSlider(final GraphNode GraphNode, final String propertyName, Panel panel) {
		final Slider2 amountSlider = registerWidget(panel, Slider2.class, toLabel(propertyName), 0);
		amountSlider.setUseAdjustableButton(false);
		amountSlider.setPercent((Float) getProperty(GraphNode, propertyName));
		amountSlider.addChangeListener(
			event -> {
				if (amountSlider.isValueAdjusting()) {
					fireBeforeChange();
					setProperty(GraphNode, propertyName,
							Float.valueOf(amountSlider.getPercent()), float.class);
					fireAfterChange();
				}
			});
		return amountSlider;
	}

	/**
	 * Turns a camelCase property name into a label: "blendDuration" becomes "BlendDuration", then
	 * the 'D' at index 5 is lowered with a space inserted, giving "Blend duration". The name must
	 * be non-empty because charAt(0) is read.
	 */
	private static Object toLabel(final String propertyName) {
		StringBuilder labelBuilder = new StringBuilder();
		labelBuilder.append(propertyName);
		labelBuilder.setCharAt(0, Character.toUpperCase(labelBuilder.charAt(0)));
		// Scanning backwards means each inserted space only shifts characters already visited;
		// index 0 is excluded so the first letter stays uppercase.
		for (int i = labelBuilder.length() - 1; i > 0; i--) {
			if (Character.isUpperCase(labelBuilder.charAt(i))) {
				labelBuilder.setCharAt(i, Character.toLowerCase(labelBuilder.charAt(i)));
				labelBuilder.insert(i, ' ');
			}
		}
		return labelBuilder.toString();
	}

	/**
	 * Returns false instead of throwing: any Throwable, including a missing method, is logged to
	 * the tool's logger.
	 */
	private boolean invokeNoArgMethod(Object object, String methodName) {
		try {
			Method method = findDeclaredMethod(object.getClass(), methodName);
			Reflection.invoke(object, method);
			return true;
		}
		catch (Throwable t) {
			graphPanel.getTool().getLogger().logException(Logger.LogMessage.Error, t);
			return false;
		}
	}

	@SuppressWarnings("unchecked")
	private static Method findDeclaredMethod(Class<?> type, String methodName) {
		try {
			return type.getDeclaredMethod(methodName);
		}
		catch (Throwable t) {
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> T getProperty(GraphNode inputNode, String propertyName) {
		StringBuilder nameBuilder;
		(nameBuilder = new StringBuilder()).append("get");
		nameBuilder.append(Character.toUpperCase(propertyName.charAt(0)));
		nameBuilder.append(propertyName.substring(1));
		try {
			Object result = Reflection.invoke(inputNode, Reflection.getMethod(inputNode.getClass(), nameBuilder.toString()));
			return (T) result;
		}
		catch (Throwable t) {
			Log.printStack(t);
			return null;
		}
	}

	/**
	 * "selected" with int.class resolves setSelected(int); valueType picks the parameter type, so
	 * primitive setters need int.class or float.class. Failures are printed rather than rethrown,
	 * so callers still reach fireAfterChange.
	 */
	private static void setProperty(GraphNode inputNode, String propertyName, Object value, Class<?> valueType) {
		StringBuilder nameBuilder;
		(nameBuilder = new StringBuilder()).append("set");
		nameBuilder.append(Character.toUpperCase(propertyName.charAt(0)));
		nameBuilder.append(propertyName.substring(1));
		try {
			Reflection.invoke(inputNode, Reflection.getMethod(inputNode.getClass(), nameBuilder.toString(), valueType), value);
		}
		catch (Throwable t) {
			Log.printStack(t);
		}
	}

}
