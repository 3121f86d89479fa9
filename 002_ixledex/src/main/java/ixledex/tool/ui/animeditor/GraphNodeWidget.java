/*
 * Builds the editable parameter panel for one node in an animation graph editor, picking widgets
 * by the node's runtime type when register() runs. Each widget is bound to a node property, either
 * by direct accessors or by reflection on get/set names made from a property name, and every user
 * edit is wrapped in fireBeforeChange/fireAfterChange. Refresh logic for each widget lives in
 * Listener objects kept in a lazily created list. updateInputs, updateParams, updateAnimations and
 * the per-frame update fan out to that list. The popup menu gains add/remove input entries only
 * when the node's own class declares a no-argument addInput method, which is then invoked by
 * reflection.
 */
package ixledex.tool.ui.animeditor;

import app.Logger;
import app.UiStrings;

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
import java.util.Objects;

/**
 * Specializes the generic graph node widget for GraphNode, so getNode() returns the animation
 * graph node this widget edits.
 */
public class GraphNodeWidget extends ixledex.tool.ui.grapheditor.GraphNodeWidget<GraphNode> {

	/**
	 * Created only in registerPopupMenu and only for nodes with addInput, so it stays null
	 * otherwise and must be null-checked before use.
	 */
	private Menu removeInputMenu;
	/**
	 * Stays null until the first addListener call, which is why every dispatch loop checks for
	 * null first.
	 */
	private Array<Listener> listeners;

	public GraphNodeWidget (GraphPanel graph, GraphNodeAdapter adapter) {
		super(graph, adapter);
	}

	private GraphPanel graph() {
		return (GraphPanel)graph;
	}

	@Override
	protected final void register() {
		// Only the first matching branch runs, so a node gets at most one parameter panel; a node
		// matching no branch, including PostureOffsetNode, gets none.
		GraphNode node = getNode();
		if (node instanceof AnimNode) {
			registerAnimParams((AnimNode)getNode());

		} else if (node instanceof BlendNode) {
			registerBlendParams((BlendNode)getNode());

		} else if (node instanceof SwitchNode) {
			registerSwitchParams((SwitchNode)getNode());

		} else if (node instanceof RandomNode) {
			registerRandomParams((RandomNode)getNode());

		} else if (node instanceof TransitionNode) {
			registerTransitionParams((TransitionNode)getNode());

		} else if (node instanceof BlendDirectionalNode) {
			registerDirectionalParams((BlendDirectionalNode)getNode());

		} else if (node instanceof BlendPerJointNode) {
			registerPerJointParams((BlendPerJointNode)getNode());

		} else if (node instanceof PostureOffsetNode) {
			// posture offset nodes have no editable parameters
		}
	}

	private void registerAnimParams (final AnimNode node) {
		Panel panel = createParamsPanel();

		final ComboBox<Animation> box = registerWidget(panel, ComboBox.class, UiStrings.motion, 0);
		box.addChangeListener(event -> {
			// Change events arriving while the box is not adjusting are ignored, so only those
			// edits write to the node and open an undoable change.
			if (!box.isValueAdjusting()) return;
			fireBeforeChange();
			Animation anim = box.getSelectedElement();
			// A null selection clears the stored name and passes null to the track, leaving the
			// node with no animation.
			node.setAnimationName(anim == null ? null : anim.name);
			node.getTrack().useAnimation(anim);
			fireAfterChange();

			// Runs after fireAfterChange, so the track editor is refreshed against the node's new
			// animation.
			graph().updateTrackEditor();
		});

		addListener(new Listener() {
			@Override
			public void onInputsChanged () {
			}

			@Override
			public void onParamsChanged () {
			}

			@Override
			public void onAnimationsChanged (Array<Animation> animations) {
				// Looks for the entry whose name equals the node's stored name, skipping null
				// entries; the first match wins, and with no match sel stays null and the box
				// shows no selection.
				Animation sel = null;
				for (Animation animation : animations) {
					if (animation == null) continue;
					if (Objects.equals(animation.name, node.getAnimationName())) {
						sel = animation;
						break;
					}
				}
				box.setElements(animations);
				box.setSelectedElement(sel);
			}

			@Override
			public void onUpdate () {
			}
		});

		registerParamsPanel(panel);

		// Fills the box at once through the same listener path later refreshes use, so the initial
		// selection follows the same name-matching rule.
		updateAnimations(GraphPanel.getSkelAnimations(graph().getModel(), true));
	}

	private void registerBlendParams (BlendNode node) {
		Panel panel = createParamsPanel();

		Slider2 slider = createPercentSlider(node, "amount", panel);
		ComboBox box = createParamComboBox(node, "amountRef", panel);
		// The slider is editable only while no graph parameter drives the amount; picking a
		// reference in the box disables it.
		slider.setEnabled(node.getAmountRef() == null);
		box.addChangeListener(event -> slider.setEnabled(node.getAmountRef() == null));

		addListener(new Listener() {
			@Override
			public void onInputsChanged () {
			}

			@Override
			public void onParamsChanged () {
			}

			@Override
			public void onAnimationsChanged (Array<Animation> animations) {
			}

			@Override
			public void onUpdate () {
				// While a parameter reference drives the amount, the disabled slider mirrors the
				// node's current amount every frame instead of writing to it.
				if (!slider.isEnabled()) {
					slider.setPercent(node.getAmount());
				}
			}
		});

		registerParamsPanel(panel);
	}

	private void registerTransitionParams (final TransitionNode node) {
		Panel panel = createParamsPanel();

		ConditionsPanel conditions;
		// If loading the conditions widget fails, the error is logged and the method returns
		// before registerParamsPanel, so the transition node shows no parameter panel.
		try {
			conditions = WidgetLoader.loadWidget(graph().getTool(), ConditionsPanel.class, true);
		} catch (Throwable e) {
			Log.printStack(e);
			return;
		}
		registerWidget(panel, conditions, toLabel("conditions"), 0);

		conditions.loadTransition((GraphPanel)graph, node);

		addListener(new Listener() {
			@Override
			public void onInputsChanged () {
				// When the node's inputs change, the conditions panel re-applies all of its
				// conditions; a parameter rename only refreshes them.
				conditions.applyAll();
			}

			@Override
			public void onParamsChanged () {
				conditions.refreshAll();
			}

			@Override
			public void onAnimationsChanged (Array<Animation> animations) {
			}

			@Override
			public void onUpdate () {
			}
		});

		registerParamsPanel(panel);
	}

	private void registerSwitchParams (SwitchNode node) {
		Panel panel = createParamsPanel();

		Slider2 slider = createIntSlider(node, "selected", panel);
		ComboBox box = createParamComboBox(node, "selectedRef", panel);
		slider.setEnabled(node.getSelectedRef() == null);
		box.addChangeListener(event -> slider.setEnabled(node.getSelectedRef() == null));

		final TextField textField = registerWidget(panel, TextField.class, toLabel("blendDuration"), -2);
		textField.setText(Float.toString(node.getBlendDuration()));
		textField.addChangeListener(event -> {
			if (textField.isValueAdjusting()) {
				fireBeforeChange();
				// The node's current blend duration is passed along with the text so the parse has
				// a float to fall back on.
				node.setBlendDuration(textField.getTextAsFloatOrSet(node.getBlendDuration()));
				fireAfterChange();
			}
		});

		addListener(new Listener() {
			@Override
			public void onInputsChanged () {
				// The highest selectable index is the last input, e.g. three inputs give a range
				// of 0..2.
				slider.setMaxValue(node.getNumInputs() - 1);
				slider.setValue(node.getSelected());
			}

			@Override
			public void onParamsChanged () {
			}

			@Override
			public void onAnimationsChanged (Array<Animation> animations) {
			}

			@Override
			public void onUpdate () {
				if (!slider.isEnabled()) {
					slider.setValue(node.getSelected());
				}
			}
		});

		registerParamsPanel(panel);
	}

	private void registerRandomParams (RandomNode node) {
		Panel panel = createParamsPanel();

		// Mirrors the switch node's handling of selected and selectedRef, without a blend duration
		// field.
		Slider2 slider = createIntSlider(node, "selected", panel);
		ComboBox box = createParamComboBox(node, "selectedRef", panel);
		slider.setEnabled(node.getSelectedRef() == null);
		box.addChangeListener(event -> slider.setEnabled(node.getSelectedRef() == null));

		addListener(new Listener() {
			@Override
			public void onInputsChanged () {
				slider.setMaxValue(node.getNumInputs() - 1);
				slider.setValue(node.getSelected());
			}

			@Override
			public void onParamsChanged () {
			}

			@Override
			public void onAnimationsChanged (Array<Animation> animations) {
			}

			@Override
			public void onUpdate () {
				if (!slider.isEnabled()) {
					slider.setValue(node.getSelected());
				}
			}
		});

		registerParamsPanel(panel);
	}

	private void registerDirectionalParams (final BlendDirectionalNode node) {
		Panel panel = createParamsPanel();

		final Slider2 slider = registerWidget(panel, Slider2.class, toLabel("angle"), 0);
		slider.setUseAdjustableButton(false);
		// The slider works in the 0..1 range and angleToPercent/percentToAngle convert to and from
		// the node's degrees.
		slider.setMaxValue(1);
		slider.setValue(angleToPercent(node.getAngle()));
		slider.setDisplayFormat("%.1f");
		slider.addChangeListener(event -> {
			if (slider.isValueAdjusting()) {
				fireBeforeChange();
				node.setAngle(percentToAngle(slider.getPercent()));
				fireAfterChange();
			}
		});

		ComboBox box = createParamComboBox(node, "angleRef", panel);
		slider.setEnabled(node.getAngleRef() == null);
		box.addChangeListener(event -> slider.setEnabled(node.getAngleRef() == null));

		addListener(new Listener() {
			@Override
			public void onInputsChanged () {
			}

			@Override
			public void onParamsChanged () {
			}

			@Override
			public void onAnimationsChanged (Array<Animation> animations) {
			}

			@Override
			public void onUpdate () {
				// With an angle reference set, the disabled slider follows the node's angle each
				// frame, converted back to the slider range.
				if (!slider.isEnabled()) {
					slider.setValue(angleToPercent(node.getAngle()));
				}
			}
		});

		registerParamsPanel(panel);
	}

	/** Maps a 0..1 slider value to an angle in -180..180 degrees. */
	private float percentToAngle (float percent) {
		// For example, 0.25 gives (0.25 - 0.5) * 2 * 180 = -90 degrees and 1 gives 180.
		return (percent - 0.5f) * 2.0f * 180.0f;
	}

	/** Maps an angle in -180..180 degrees to a 0..1 slider value. */
	final float angleToPercent (float angle) {
		// For example, 90 degrees gives 90 / 180 / 2 + 0.5 = 0.75 and -180 gives 0.
		return angle / 180.0f / 2.0f + 0.5f;
	}

	private void registerPerJointParams (final BlendPerJointNode node) {
		Panel panel = createParamsPanel();

		Slider2 slider = createPercentSlider(node, "amount", panel);
		ComboBox box = createParamComboBox(node, "amountRef", panel);
		slider.setEnabled(node.getAmountRef() == null);
		box.addChangeListener(event -> slider.setEnabled(node.getAmountRef() == null));

		final ComboBox<String> startJointCombo = registerWidget(panel, ComboBox.class, toLabel("startJoint"), -2);
		// The joint list is read from the model once here; no listener reloads it later.
		startJointCombo.setElements(GraphPanel.getJoints(graph().getModel()));
		startJointCombo.setSelectedElement(node.getStartJoint());
		startJointCombo.addChangeListener(event -> {
			if (startJointCombo.isValueAdjusting()) {
				fireBeforeChange();
				node.setStartJoint((String)startJointCombo.getSelectedElement());
				fireAfterChange();
			}
		});

		addListener(new Listener() {
			@Override
			public void onInputsChanged () {
			}

			@Override
			public void onParamsChanged () {
			}

			@Override
			public void onAnimationsChanged (Array<Animation> animations) {
			}

			@Override
			public void onUpdate () {
				if (!slider.isEnabled()) {
					slider.setPercent(node.getAmount());
				}
			}
		});

		registerParamsPanel(panel);
	}

	@Override
	protected final void updateInputs () {
		// Per-node listeners, such as the selector sliders' maximum index, are updated before the
		// base class handles the input change.
		if (listeners != null) {
			for (Listener listener : listeners) {
				listener.onInputsChanged();
			}
		}

		super.updateInputs();
	}

	private void updateRemoveInputMenu () {
		GraphNode node = getNode();
		if (removeInputMenu != null) {
			// Disables removal once the node has no inputs left.
			removeInputMenu.setEnabled(node.getNumInputs() > 0);
		}
	}

	private void onInputsUpdated () {
	}

	@Override
	public void update (UI ui, long delta) {
		// Listeners run before the active flags and the base update, so sliders showing
		// parameter-driven values are current this frame.
		if (listeners != null) {
			for (Listener listener : listeners) {
				listener.onUpdate();
			}
		}

		GraphNode node = getNode();
		outputWidget.setActive(node.isActive());
		for (int i = 0; i < node.getNumInputs(); i++) {
			// An input is shown active only while the node itself is active and that input is
			// active.
			getInputWidget(i).setActive(node.isActive() && node.isInputActive(i));
		}

		super.update(ui, delta);
	}

	private void addListener (Listener listener) {
		if (listeners == null) {
			listeners = new Array<>();
		}
		listeners.add(listener);
	}

	public final void updateParams () {
		// Parameter names changed; the parameter combo box listeners reload their lists here.
		if (listeners != null) {
			for (Listener listener : listeners) {
				listener.onParamsChanged();
			}
		}
	}

	/**
	 * Reaches animation nodes' combo boxes and also makes every parameter combo box reload the
	 * parameter names.
	 */
	public final void updateAnimations (Array<Animation> animations) {
		if (listeners != null) {
			for (Listener listener : listeners) {
				listener.onAnimationsChanged(animations);
			}
		}
	}

	@Override
	protected void registerPopupMenu (final MenuPopup popup) {
		super.registerPopupMenu(popup);

		final GraphNode node = getNode();

		// getDeclaredMethod finds only methods declared by the node's own class, so an inherited
		// addInput does not add these menu entries.
		if (findNoArgMethod(node.getClass(), "addInput") != null) {
			popup.addSeparator();

			Menu menu = new Menu();
			menu.setTextObject(UiStrings.addInput);
			menu.addActionListener(event -> {
				fireBeforeChange();
				// The before/after change pair fires even when the invocation fails; inputs are
				// rebuilt only on success.
				if (invokeAction(node, "addInput")) {
					updateInputs();
				}
				fireAfterChange();
			});
			popup.add(menu);

			removeInputMenu = new Menu();
			removeInputMenu.setTextObject(UiStrings.removeInput);
			removeInputMenu.addActionListener(event -> {
				fireBeforeChange();
				// After a successful removal the menu entry is re-checked so it greys out at zero
				// inputs.
				if (invokeAction(node, "removeInput")) {
					updateInputs();
					updateRemoveInputMenu();
				}
				fireAfterChange();
			});
			popup.add(removeInputMenu);
		}
	}

	/** Returns the graph's parameter names, preceded by null for "no reference". */
	private String[] getParamNames () {
		Array<String> paramNames = new Array<>();
		// The leading null entry lets the user pick "no reference"; without an AnimGraph it is the
		// only choice.
		paramNames.add(null);

		AnimGraph animGraph = graph().getAnimGraph();
		if (animGraph != null) {
			// Parameter names follow the iteration order of the params map's key set.
			paramNames.addElements(animGraph.getParams().keySet());
		}

		String[] paramNamesArray = new String[paramNames.size()];
		paramNames.toArray(paramNamesArray);
		return paramNamesArray;
	}

	private ComboBox<String> createParamComboBox (GraphNode node, String name, Panel panel) {
		final String paramName = name;
		final ComboBox<String> box = registerWidget(panel, ComboBox.class, toLabel(paramName), -1);
		box.setElements(getParamNames());
		// The box opens on the node's current reference, e.g. "amountRef" reads getAmountRef().
		box.setSelectedElement(getProperty(node, paramName));

		box.addChangeListener(event -> {
			if (!box.isValueAdjusting()) return;
			fireBeforeChange();
			// String.class selects the one-argument setter, e.g. setAmountRef(String).
			setProperty(node, paramName, box.getSelectedElement(), String.class);
			fireAfterChange();
		});

		addListener(new Listener() {
			@Override
			public void onInputsChanged () {
			}

			@Override
			public void onParamsChanged () {
				box.setElements(getParamNames());
				box.setSelectedElement(getProperty(node, paramName));
			}

			@Override
			public void onAnimationsChanged (Array<Animation> animations) {
				// Animation changes also reload the parameter names and re-select the node's
				// current reference.
				box.setElements(getParamNames());
				box.setSelectedElement(getProperty(node, paramName));
			}

			@Override
			public void onUpdate () {
			}
		});

		return box;
	}

	private Slider2 createIntSlider (GraphNode node, String name, Panel panel) {
		final String paramName = name;

		final Slider2 sel = registerWidget(panel, Slider2.class, toLabel(paramName), 0);
		sel.setUseAdjustableButton(false);
		sel.setValue(((Integer)getProperty(node, paramName)).intValue());
		sel.addChangeListener(event -> {
			if (sel.isValueAdjusting()) {
				fireBeforeChange();
				// Integer.TYPE matches a setter taking a primitive int, e.g. setSelected(int); the
				// slider value is truncated to int first.
				setProperty(node, paramName, (int)sel.getValue(), Integer.TYPE);
				fireAfterChange();
			}
		});
		return sel;
	}

	private Slider2 createPercentSlider (GraphNode node, String name, Panel panel) {
		final String paramName = name;

		final Slider2 slider = registerWidget(panel, Slider2.class, toLabel(paramName), 0);
		slider.setUseAdjustableButton(false);
		// The getter's result is read back as the slider's 0..1 percent; edits write the percent
		// back through a float setter.
		slider.setPercent(getProperty(node, paramName));
		slider.addChangeListener(event -> {
			if (slider.isValueAdjusting()) {
				fireBeforeChange();
				setProperty(node, paramName, slider.getPercent(), Float.TYPE);
				fireAfterChange();
			}
		});
		return slider;
	}

	/** Turns a camelCase property name into a capitalized label with spaces. */
	private static Object toLabel (String name) {
		// Walks backwards so inserting a space does not shift characters not yet checked, e.g.
		// "blendDuration" becomes "Blend duration" and "amountRef" becomes "Amount ref"; an empty
		// name throws at setCharAt(0).
		StringBuilder sb = new StringBuilder();
		sb.append(name);
		sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
		for (int i = sb.length() - 1; i > 0; i--) {
			if (Character.isUpperCase(sb.charAt(i))) {
				sb.setCharAt(i, Character.toLowerCase(sb.charAt(i)));
				sb.insert(i, ' ');
			}
		}
		return sb.toString();
	}

	private boolean invokeAction (Object object, String name) {
		try {
			// Any failure during lookup or invocation is logged as an error through the tool's
			// logger and reported as false.
			Reflection.invoke(object, findNoArgMethod(object.getClass(), name));
			return true;
		} catch (Throwable e) {
			graph.getTool().getLogger().log(Logger.Level.Error, e);
			return false;
		}
	}

	private static Method findNoArgMethod (Class type, String name) {
		try {
			// Looks only at methods declared by the given class, of any access, with no
			// parameters; any failure yields null instead of an exception.
			return type.getDeclaredMethod(name);
		} catch (Throwable e) {
			return null;
		}
	}

	/** Reads a node property through its getter by reflection. */
	private static <T> T getProperty (GraphNode obj, String name) {
		// The getter name is "get" plus the property name with its first letter capitalized, e.g.
		// "selected" gives getSelected; on failure the stack is logged and null is returned.
		String methodName = new StringBuilder().append("get").append(Character.toUpperCase(name.charAt(0))).append(name.substring(1)).toString();
		try {
			return (T)Reflection.invoke(obj, Reflection.getMethod(obj.getClass(), methodName));
		} catch (Throwable e) {
			Log.printStack(e);
			return null;
		}
	}

	/** Writes a node property through its setter by reflection. */
	private static void setProperty (GraphNode obj, String name, Object value, Class type) {
		// Builds the setter name the same way, e.g. "selectedRef" gives setSelectedRef, and
		// resolves it by the given parameter type; failures are only logged.
		String methodName = new StringBuilder().append("set").append(Character.toUpperCase(name.charAt(0))).append(name.substring(1)).toString();
		try {
			Reflection.invoke(obj, Reflection.getMethod(obj.getClass(), methodName, type), value);
		} catch (Throwable e) {
			Log.printStack(e);
		}
	}

	/**
	 * Hooks each register method implements, leaving unused ones empty, to keep its widgets in
	 * step with the node and graph.
	 */
	interface Listener {
		void onUpdate ();
		void onParamsChanged ();
		void onAnimationsChanged (Array<Animation> animations);
		void onInputsChanged ();
	}
}
