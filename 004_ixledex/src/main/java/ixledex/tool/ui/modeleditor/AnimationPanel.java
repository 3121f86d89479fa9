package ixledex.tool.ui.modeleditor;

import app.Strings;

import ixledex.tool.plugin.ui.widget.ChangeListener2;

import com.ixledex.animation.Animation;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.model.Model;
import com.ixledex.model.MorphMotion;
import com.ixledex.model.Skeleton;
import com.ixledex.model.util.Utils;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

import java.util.Objects;

/**
 * Panel to create or edit {@link Animation}s.
 * 
 */
@WidgetXml("/ixledex/tool/ui/modeleditor/animation-panel.ui.xml")
public class AnimationPanel extends Panel {
	/* Callback interface for listeners which wants to be informed about action in this panel. */
	public static interface AnimationPanelCallback {
		/**
		 * Is called when an animation has been selected.
		 */
		public abstract void onAnimationSelected();

		/** 
		 * Is called when an animation has been added or removed.
		 */
		public abstract void onAnimationsChanged();
	}

	/**
	 * Check box bound to one morph motion of a model. Its selected state mirrors whether the
	 * motion's name is in the animation's morphMotions, so the link is stored by name, not by
	 * object.
	 */
	class MorphMotionPanel extends CheckBox {
		MorphMotionPanel(final Animation animation, final MorphMotion motion) {
			setAdditionalWidget(new Label());
			setTextObject(motion);
			setSelected(animation.morphMotions.contains(motion.getName()));
			// Toggling writes into the animation between the panel's before and after change events,
			// as the fields do. Selecting an already listed name adds it again, and deselecting
			// removes one entry.
			addChangeListener(ev -> {
				fireBeforeChange();
				if (this.isSelected()) {
					animation.morphMotions.add(motion.getName());
				} else {
					animation.morphMotions.remove(motion.getName());
				}
				AnimationPanel.this.fireChange();
				fireAfterChange();
			});
		}

	}

	private Model model;
	/** If false only view the instances. */
	private boolean editable = true;
	/** Callback listener to react on events from this panel. */
	private AnimationPanelCallback callback;
	/** Listener to react on any change. */
	private final Array<ChangeListener2> changeEventListeners = new Array<>();
	/** List with all animations from the {@link #model}. */
	@BindToName("modelanimation-list")
	private ComboBox<Animation> animationList;
	/** Menu button to add a new animation. */
	@BindToName("modelanimation-motionadd")
	private Menu addMotionMenu;
	/** Menu button to remove a animation. */
	@BindToName("modelanimation-motionremove")
	private Menu removeMotionMenu;
	/** Label for name field. */
	@BindToName("modelanimation-nameLabel")
	private Label nameLabel;
	/** TextFiled for the {@link Animation#name}. */
	@BindToName("modelanimation-name")
	private TextField nameField;
	/** Label for start and end field. */
	@BindToName("modelanimation-startendLabel")
	private Label startEndLabel;
	/** TextFiled for the {@link Animation#start}. */
	@BindToName("modelanimation-start")
	private TextField startField;
	/** TextFiled for the {@link Animation#end}. */
	@BindToName("modelanimation-end")
	private TextField endField;
	/** Label for loop and duration field. */
	@BindToName("modelanimation-loopanddurationLabel")
	private Label loopAndDurationLabel;
	/** TextFiled for the {@link Animation#loop}. */
	@BindToName("modelanimation-loop")
	private TextField loopField;
	/** TextFiled for the {@link Animation#loopDuration}. */
	@BindToName("modelanimation-duration")
	private TextField durationField;
	/** Label for speed field. */
	@BindToName("modelanimation-speedLabel")
	private Label speedLabel;
	/** TextFiled for the {@link Animation#speed}. */
	@BindToName("modelanimation-speed")
	private TextField speedField;
	/** Label for the skin combo box. */
	@BindToName("modelanimation-skinLabel")
	private Label skinLabel;
	/** Combo box to select the {@link Animation#skeletonMotion} from the {@link #model}. */
	@BindToName("modelanimation-skin")
	private ComboBox<String> skinCombo;
	/** Label for the targets panel. */
	@BindToName("modelanimation-targetsLabel")
	private Label targetsLabel;
	/** Panel to add/remove targets to the selected animation. */
	@BindToName("modelanimation-targets")
	private Panel targetsPanel;

	/**
	 * Initializes this instance with the content from the given {@link Model}.
	 * 
	 * @param model
	 *            the model to display.
	 */
	public void init(final Model model) {
		this.model = model;
		// The model may be null. Then every field is disabled and the lists are emptied by
		// refresh.
		boolean modelAvailed = model != null;
		// Refresh runs before the enable calls, so the final enabled state of the fields comes
		// from modelAvailed, even though refreshSelectedAnimation has already set it from the
		// selection.
		this.refresh();

		this.animationList.setEnabled(modelAvailed);
		this.nameField.setEnabled(modelAvailed);
		this.startField.setEnabled(modelAvailed);
		this.endField.setEnabled(modelAvailed);
		this.loopField.setEnabled(modelAvailed);
		this.durationField.setEnabled(modelAvailed);
		this.speedField.setEnabled(modelAvailed);
		this.addMotionMenu.setEnabled(modelAvailed);
	}
	
	/**
	 * Sets the interface to call back for event handling.
	 * 
	 * @param callback
	 *            the event listener for this panel.
	 */
	public final void setCallback(final AnimationPanelCallback callback) {
		this.callback = callback;
	}

	/**
	 * Sets status of editable capabilities of this panel. If {@code editable} is false much of the GUI components will be disabled.
	 * 
	 * @param editable
	 *            status of capabilities to edit the content of this model.
	 */
	public final void setEditable(final boolean editable) {
		this.editable = editable;

		this.startField.setEditable(this.editable);
		this.endField.setEditable(this.editable);
		this.loopField.setEditable(this.editable);
		this.durationField.setEditable(this.editable);
		this.speedField.setEditable(this.editable);
		// The skin combo is disabled rather than made read-only because a combo box has no
		// editable text.
		this.skinCombo.setEnabled(this.editable);
		this.updateNameEditable();
		this.updateMotionRemoveState();
	}

	/**
	 * Refreshes the data in GUI components. It does not creates a new GUI component.
	 */
	private void refresh() {
		if (this.model != null) {
			// The selection follows the model's animation context, not the previous UI selection,
			// so reopening a model shows the animation that is playing.
			this.animationList.setElements(Utils.getAnimations(this.model));
			this.animationList.setSelectedElement(this.model.getAnimationContext().getAnimation());
		} else {
			// A null array clears the list. It must be cast to Object[] so the call binds to the
			// varargs overload.
			this.animationList.setElements((Object[]) null);
			this.animationList.setSelectedElement(null);
		}
		// The selected animation is refreshed before the remove state, because the remove state
		// reads the element count that was just set.
		this.refreshSelectedAnimation();
		this.updateMotionRemoveState();
	}

	/**
	 * Updates the GUI components for the currently selected animation. If there is no selected animation the fields are cleared and disabled.
	 */
	private void refreshSelectedAnimation() {
		final Animation selectedAnimation = this.getSelectedAnimation();
		this.targetsPanel.removeAll();
		// Fields are filled only when both a model and a selection exist. The else branch clears
		// the text, but targetsPanel has already been emptied above in either case.
		boolean selectedAnimationValidated = this.model != null && selectedAnimation != null;
		if (selectedAnimationValidated) {
			int count = 0;
			final Skeleton skeleton = this.model.skeleton;
			final Array<String> availableBones = new Array<>();
			// A leading null entry lets the user pick "no skeleton motion" in the skin combo.
			availableBones.add(null);
			if (skeleton != null) {
				count = skeleton.getNumMotions();
				for (int i = 0; i < count; i++) {
					availableBones.add(skeleton.getMotion(i).getName());
				}
			}

			// One check box is added per morph motion, always rebuilt from scratch because
			// targetsPanel was cleared above.
			for (int i = 0; i < this.model.getNumMorphMotions(); i++) {
				final MorphMotion motion = this.model.getMorphMotion(i);
				this.targetsPanel.add(new MorphMotionPanel(selectedAnimation, motion));
			}
			this.nameField.setText(selectedAnimation.name);
			this.startField.setText(Float.toString(selectedAnimation.start));
			this.endField.setText(Float.toString(selectedAnimation.end));
			this.loopField.setText(Float.toString(selectedAnimation.loop));
			this.durationField.setText(Float.toString(selectedAnimation.loopDuration));
			this.speedField.setText(Float.toString(selectedAnimation.speed));
			this.skinCombo.setElements(availableBones);
			this.skinCombo.setSelectedElement(selectedAnimation.skeletonMotion);
		} else {
			this.nameField.setText("");
			this.startField.setText("");
			this.endField.setText("");
			this.loopField.setText("");
			this.durationField.setText("");
			this.speedField.setText("");
			this.skinCombo.setElements((Object[]) null);
		}
		this.nameField.setEnabled(selectedAnimationValidated);
		this.startField.setEnabled(selectedAnimationValidated);
		this.endField.setEnabled(selectedAnimationValidated);
		this.loopField.setEnabled(selectedAnimationValidated);
		this.durationField.setEnabled(selectedAnimationValidated);
		this.speedField.setEnabled(selectedAnimationValidated);
		this.updateNameEditable();
	}

	/**
	 * Updates the status of {@link #removeMotionMenu} component. The menu will only be enabled only if there is an {@link Animation} available.
	 */
	private void updateMotionRemoveState() {
		// Delete is offered only when editing is allowed and at least one animation exists. It
		// does not depend on whether one is selected.
		this.removeMotionMenu.setEnabled(this.editable && this.animationList.getNumElements() > 0);
	}

	/**
	 * Updates edit status for widget components related to an animation.
	 */
	private void updateEditable() {
		this.startField.setEditable(this.editable);
		this.endField.setEditable(this.editable);
		this.loopField.setEditable(this.editable);
		this.durationField.setEditable(this.editable);
		this.speedField.setEditable(this.editable);
		this.skinCombo.setEnabled(this.editable);
		this.updateNameEditable();
		this.updateMotionRemoveState();
	}

	/**
	 * Updates only the edit status for the {@link #nameField} component. The bind pose animation cannot be renamed.
	 */
	private void updateNameEditable() {
		final Animation animation = this.getSelectedAnimation();
		// The animation named "bind-pose" keeps its name. Renaming it would break any lookup by
		// that name.
		this.nameField.setEditable(this.editable && animation != null && !Objects.equals(animation.name, "bind-pose"));
	}

	/**
	 * Returns the animation currently selected in the {@link #animationList}.
	 */
	private Animation getSelectedAnimation() {
		return this.animationList.getSelectedElement();
	}

	@BindAutoInit
	public final void widgetAutoInit() {
		this.bindTo(this);
		this.nameLabel.setTextObject(Strings.name);
		this.startEndLabel.setTextObject(Strings.startEnd);
		this.loopAndDurationLabel.setTextObject(Strings.loopAndDuration);
		this.speedLabel.setTextObject(Strings.speed);
		this.skinLabel.setTextObject(Strings.skinMotion);
		this.targetsLabel.setTextObject(Strings.targetsMotion);
		this.addMotionMenu.setTextObject(Strings.add);
		this.removeMotionMenu.setTextObject(Strings.delete);
		this.animationList.addChangeListener(ev -> {
			// The listener reacts only while isValueAdjusting is true, so programmatic changes
			// made by refresh do not feed back into the model.
			if (this.animationList.isValueAdjusting()) {
				final Animation selected = this.getSelectedAnimation();
				if (this.model != null) {
					if (selected != null) {
						// A null selection does not clear the context animation. It only refreshes
						// the fields.
						this.model.getAnimationContext().setAnimation(selected);
						this.fireChange();
						if (this.callback != null) {
							this.callback.onAnimationSelected();
						}
					}
				}
				this.refreshSelectedAnimation();
			}
		});
		this.nameField.addChangeListener(ev -> {
			final Animation selected = this.getSelectedAnimation();
			if (selected == null) {
				return;
			}
			if (this.nameField.isValueAdjusting()) {
				final String newValue = this.nameField.getText();
				if (!Objects.equals(newValue, selected.name)) {
					// The before event fires first, then the mutation, then fireChange, then the
					// after event. Listeners such as undo handling rely on seeing the old name in
					// beforeChange.
					this.fireBeforeChange();
					selected.name = newValue;
					this.fireChange();
					this.fireAfterChange();
				}
			}
		});
		this.startField.addChangeListener(ev -> {
			final Animation selected = this.getSelectedAnimation();
			if (selected == null) {
				return;
			}
			if (this.startField.isValueAdjusting()) {
				// Text that cannot be parsed falls back to the current value and is written back
				// into the field, so no change is fired. For example, typing "abc" over 1.5 leaves
				// the start at 1.5.
				final float newValue = this.startField.getTextAsFloatOrSet(selected.start);
				// An exact float compare skips events when the value is unchanged. This happens,
				// for example, when "2" is re-entered as 2.0.
				if (newValue != selected.start) {
					this.fireBeforeChange();
					selected.start = newValue;
					this.fireChange();
					this.fireAfterChange();
				}
			}
		});
		this.endField.addChangeListener(ev -> {
			final Animation selected = this.getSelectedAnimation();
			if (selected == null) {
				return;
			}
			if (this.endField.isValueAdjusting()) {
				final float newValue = this.endField.getTextAsFloatOrSet(selected.end);
				if (newValue != selected.end) {
					this.fireBeforeChange();
					selected.end = newValue;
					this.fireChange();
					this.fireAfterChange();
				}
			}
		});
		this.loopField.addChangeListener(ev -> {
			final Animation selected = this.getSelectedAnimation();
			if (selected == null) {
				return;
			}
			if (this.loopField.isValueAdjusting()) {
				final float newValue = this.loopField.getTextAsFloatOrSet(selected.loop);
				if (newValue != selected.loop) {
					this.fireBeforeChange();
					selected.loop = newValue;
					this.fireChange();
					this.fireAfterChange();
				}
			}
		});
		this.durationField.addChangeListener(ev -> {
			final Animation selected = this.getSelectedAnimation();
			if (selected == null) {
				return;
			}
			if (this.durationField.isValueAdjusting()) {
				final float newValue = this.durationField.getTextAsFloatOrSet(selected.loopDuration);
				if (newValue != selected.loopDuration) {
					this.fireBeforeChange();
					selected.loopDuration = newValue;
					this.fireChange();
					this.fireAfterChange();
				}
			}
		});
		this.speedField.addChangeListener(ev -> {
			final Animation selected = this.getSelectedAnimation();
			if (selected == null) {
				return;
			}
			if (this.speedField.isValueAdjusting()) {
				final float newValue = this.speedField.getTextAsFloatOrSet(selected.speed);
				if (newValue != selected.speed) {
					this.fireBeforeChange();
					selected.speed = newValue;
					this.fireChange();
					this.fireAfterChange();
				}
			}
		});

		this.addMotionMenu.addActionListener(ev -> {
			final Animation newAnimation = new Animation();
			// A new animation gets the placeholder name "tmp" and becomes the active animation, so
			// refresh selects it.
			newAnimation.name = "tmp";
			this.model.addAnimation(newAnimation);
			this.model.getAnimationContext().setAnimation(newAnimation);
			this.refresh();
			if (this.callback != null) {
				this.callback.onAnimationsChanged();
			}
		});

		this.removeMotionMenu.addActionListener(ev -> {
			final Animation selectedAnimation = this.getSelectedAnimation();
			// The selection may be null here if nothing is selected. After removal the context
			// animation is cleared, so no animation is selected.
			this.model.removeAnimation(selectedAnimation);
			this.model.getAnimationContext().setAnimation(null);
			this.refresh();
			if (this.callback != null) {
				this.callback.onAnimationsChanged();
			}

		});

		this.skinCombo.addChangeListener(ev -> {
			final Animation selected = this.getSelectedAnimation();
			if (selected == null) {
				return;
			}
			if (this.skinCombo.isValueAdjusting()) {
				final String newValue = this.skinCombo.getSelectedElement();
				if (!Objects.equals(newValue, selected.skeletonMotion)) {
					this.fireBeforeChange();
					selected.skeletonMotion = newValue;
					this.fireChange();
					this.fireAfterChange();
				}
			}
		});
	}

	/**
	 * Adds a {@link ChangeListener} to the {@link AnimationPanel}.
	 * 
	 * @param listener
	 *            the listener to add.
	 */
	@Override
	public final boolean addChangeListener(final ChangeListener listener) {
		return super.addChangeListener(listener);
	}

	/**
	 * Removes a {@link ChangeListener} from the {@link AnimationPanel}.
	 * 
	 * @param listener
	 *            the listener to remove.
	 */
	@Override
	public final boolean removeChangeListener(final ChangeListener listener) {
		return super.removeChangeListener(listener);
	}

	/**
	 * Adds a {@link ChangeListener2} to the {@link AnimationPanel}.
	 * 
	 * @param listener
	 *            the listener to add.
	 */
	public final boolean addChangeEventListener(final ChangeListener2 listener) {
		return this.changeEventListeners.add(listener);
	}

	/**
	 * Removes a {@link ChangeListener2} from the {@link AnimationPanel}.
	 * 
	 * @param listener
	 *            the listener to remove.
	 */
	public final boolean removeChangeEventListener(final ChangeListener2 listener) {
		return this.changeEventListeners.remove(listener);
	}

	/**
	 * Fire a "before change" event on all registered listeners.
	 */
	private void fireBeforeChange() {
		for (final ChangeListener2 l : this.changeEventListeners) {
			l.beforeChange();
		}
	}

	/**
	 * Fire a "after change" event on all registered listeners.
	 */
	private void fireAfterChange() {
		for (final ChangeListener2 l : this.changeEventListeners) {
			l.afterChange();
		}
	}

}
