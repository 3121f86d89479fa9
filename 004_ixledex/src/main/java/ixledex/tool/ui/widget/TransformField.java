/*
 * Edits a Transform through a position field, an inverse-axis checkbox, rotation and
 * scale-rotation quaternion fields and a scale field, all bound by name from a UI description.
 * Position, rotation, scale-rotation and scale are cached in the widget's own objects:
 * setTransform and onExternalSet copy the transform into them and into the sub-fields. One shared
 * change listener writes all five values back whenever any sub-field changes. Each write runs
 * beforeChange on every ChangeListener2, then fireChange, then afterChange, while eventsEnabled is
 * switched off during programmatic loads so those loads do not write back.
 */
package ixledex.tool.ui.widget;

import app.Strings;

import ixledex.tool.plugin.ui.widget.ChangeListener2;
import ixledex.tool.plugin.ui.widget.math.Vec3Field;

import com.ixledex.io.event.ChangeListener;
import com.ixledex.io.log.Log;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

@WidgetXml("/ixledex/tool/ui/widget/transform-field.ui.json")
public class TransformField extends Panel {
	
	/**
	 * Only records the last setSimplified argument.
	 */
	private boolean simplified;
	
	private boolean editable = true;
	
	/**
	 * False while values are loaded into the sub-fields; the value listener ignores changes during
	 * that time.
	 */
	private volatile boolean eventsEnabled = true;
	/**
	 * Listeners told before and after each write; an exception from one is logged and the rest
	 * still run.
	 */
	private final Array<ChangeListener2> changeEventListeners = new Array<>();
	private Transform transform;
	private final Vec3 position = new Vec3();
	/**
	 * Rotation around transform origin.
	 */
	private final Quat rotation = new Quat();
	private final Quat scaleRotation = new Quat();
	private final Vec3 scale = new Vec3();
	
	@BindToName("t")
	private Vec3Field positionField;
	@BindToName("inv")
	private CheckBox invAxisBox;
	@BindToName("r")
	private QuatField rotationField;
	@BindToName("sr")
	private QuatField scaleRotationField;
	@BindToName("s")
	private Vec3Field scaleField;
	
	@BindToName("tLabel")
	private Label positionLabel;
	@BindToName("invLabel")
	private Label invAxisLabel;
	@BindToName("rLabel")
	private Label rotationLabel;
	@BindToName("srLabel")
	private Label scaleRotateLabel;
	@BindToName("sLabel")
	private Label scaleLabel;

	public TransformField() {
	}
	
	/**
	 * The bound child fields are dereferenced right after bindTo, so binding has to happen first.
	 */
	@BindAutoInit
	public final void widgetAutoInit() {
		bindTo(this);

		// Every sub-field shares this listener, so any single edit rewrites all five components of
		// the transform from the cache and the checkbox.
		final ChangeListener valueListener = (source) -> {
			if(!eventsEnabled)
				return;
			
			final TransformField field = this;
			// With no transform set, an edit stays in the cache only.
			if(field.transform == null) //transform not set
				return;
			
			if(field.eventsEnabled)
				field.notifyBeforeChange();
			
			field.transform.setPosition(field.position);
			field.transform.setInverseAxis(field.invAxisBox.isSelected());
			field.transform.setRotation(field.rotation);
			field.transform.setScaleRotate(field.scaleRotation);
			field.transform.setScale(field.scale);
			
			if(field.eventsEnabled) {
				field.fireChange();
				field.notifyAfterChange();
			}
		};
		
		positionLabel.setTextObject(Strings.position);
		invAxisLabel.setTextObject(Strings.invAxis);
		rotationLabel.setTextObject(Strings.rotation);
		scaleRotateLabel.setTextObject(Strings.scaleRotate);
		scaleLabel.setTextObject(Strings.scale);
		
		positionField.addChangeListener(valueListener);
		invAxisBox.addChangeListener(valueListener);
		rotationField.addChangeListener(valueListener);
		scaleRotationField.addChangeListener(valueListener);
		scaleField.addChangeListener(valueListener);
		
		// Fills the fields from the transform if one was already set, and clears them otherwise.
		refreshFields();
	}
	
	/**
	 * With a transform, this loads the cache from it and hands the cached objects to the
	 * sub-fields; without one, it clears every field with null and unchecks the box. Events stay
	 * muted for the whole step.
	 */
	private void refreshFields() {
		eventsEnabled = false;
		final boolean included = transform!=null;
		if(included) {
			onExternalSet();
			positionField.setVector(position);
			rotationField.setQuaternion(rotation);
			scaleRotationField.setQuaternion(scaleRotation);
			scaleField.setVector(scale);
		}
		else {
			invAxisBox.setSelected(false);
			positionField.setVector(null);
			rotationField.setQuaternion(null);
			scaleRotationField.setQuaternion(null);
			scaleField.setVector(null);
		}
		
		// This enables the checkbox by transform presence, respecting setEditable.
		invAxisBox.setEnabled(included && editable);
		eventsEnabled = true;
	}
	
	private void applyToTransform() {
		if(transform != null) {
			if(eventsEnabled) {
				for(ChangeListener2 listener : changeEventListeners) {
					try {
						listener.beforeChange();
					}catch(Throwable e) {
						Log.printStack(e);
					}
				}
			}
			
			transform.setPosition(position);
			transform.setInverseAxis(invAxisBox.isSelected());
			transform.setRotation(rotation);
			transform.setScaleRotate(scaleRotation);
			transform.setScale(scale);
			
			if(eventsEnabled) {
				fireChange();
				
				for(ChangeListener2 listener : changeEventListeners) {
					try {
						listener.afterChange();
					}catch(Throwable e) {
						Log.printStack(e);
					}
				}
			}
		}
	}

	public final void setTransform(Transform transform) {
		// Passing the same instance returns early, so changes made to the transform elsewhere are
		// not reloaded here; onExternalSet does that.
		if(this.transform == transform)
			return;
		
		this.transform = transform;
		
		refreshFields();
	}
	
	/**
	 * Pulls the current values from the transform into the cache and tells each sub-field to
	 * reload; the sub-fields are told even when no transform is set.
	 */
	public final void onExternalSet() {
		if(transform!=null) {
			transform.getPosition(position);
			transform.getRotation(rotation);
			transform.getScaleRotate(scaleRotation);
			transform.getScale(scale);
			
			// Restores the previous eventsEnabled state on exit, so refreshFields stays muted.
			final boolean wasEnabled = eventsEnabled;
			eventsEnabled = false;
			invAxisBox.setSelected(transform.isInverseAxis());
			eventsEnabled = wasEnabled;
		}
		
		positionField.onExternalSet();
		rotationField.onExternalSet();
		scaleRotationField.onExternalSet();
		scaleField.onExternalSet();
	}
	
	public final void setMode(QuatField.Mode mode) {
		rotationField.setMode(mode);
		scaleRotationField.setMode(mode);
	}

	public final void setEditable(boolean editable) {
		this.editable = editable;
		
		positionField.setEditable(editable);
		// This enables the checkbox even when no transform is set, until the next refreshFields
		// disables it again.
		invAxisBox.setEnabled(editable);
		rotationField.setEditable(editable);
		scaleRotationField.setEditable(editable);
		scaleField.setEditable(editable);
	}
	
	public final boolean isEditable() {
		return editable;
	}
	
	/**
	 * Applies to the four value fields but not to the checkbox; isDelayEvents reports only the
	 * position field.
	 */
	public final void setDelayEvents(boolean delayEvents) {
		positionField.setDelayEvents(delayEvents);
		rotationField.setDelayEvents(delayEvents);
		scaleRotationField.setDelayEvents(delayEvents);
		scaleField.setDelayEvents(delayEvents);
	}
	
	public final boolean isDelayEvents() {
		return positionField.isDelayEvents();
	}
	
	/**
	 * Hides the inverse-axis and scale-rotation rows; their values are still written to the
	 * transform on every edit.
	 */
	public void setSimplified(boolean dual) {
		this.simplified = dual;
		
		invAxisBox.setVisible(!dual);
		invAxisLabel.setVisible(!dual);
		scaleRotationField.setVisible(!dual);
		scaleRotateLabel.setVisible(!dual);
	}
	
	public boolean isSimplified() {
		return simplified;
	}
	
	public final void setFontName(String fontName) {
		positionLabel.setFontName(fontName);
		invAxisLabel.setFontName(fontName);
		rotationLabel.setFontName(fontName);
		scaleRotateLabel.setFontName(fontName);
		scaleLabel.setFontName(fontName);
	}
	
	@Override
	public final boolean addChangeListener(ChangeListener listener) {
		return super.addChangeListener(listener);
	}

	@Override
	public boolean removeChangeListener(ChangeListener listener) {
		return super.removeChangeListener(listener);
	}
	
	/**
	 * Add plugin specific listener to be notified before change actually
	 * occurs and then immediately after it.
	 * <p>
	 * Added listeners will be sequentially notified together with change
	 * listeners added using {@link #addChangeListener(ChangeListener)}.
	 */
	public void addChangeEventListener(ChangeListener2 changeListener) {
		changeEventListeners.add(changeListener);
	}
	
	public boolean removeChangeEventListener(ChangeListener2 listener) {
		return changeEventListeners.remove(listener);
	}
	
	/**
	 * Each call is wrapped so a Throwable is logged and the next listener still runs.
	 */
	private void notifyBeforeChange() {
		for(ChangeListener2 listener : changeEventListeners) {
			try {
				listener.beforeChange();
			}catch(Throwable e) {
				Log.printStack(e);
			}
		}
	}
	
	private void notifyAfterChange() {
		for(ChangeListener2 listener : changeEventListeners) {
			try {
				listener.afterChange();
			}catch(Throwable e) {
				Log.printStack(e);
			}
		}
	}

	public Transform getTransform() {
		return transform;
	}
}
