/*
 * A panel with a text field and more/less labels that edits a nullable Double. User typing is
 * parsed into the value and the labels step it, both through applyValue. applyValue brackets each
 * real change with beforeChange/afterChange calls to ChangeEventListeners and fires the panel's
 * own change event. refreshText writes the value back into the field with notifying cleared, so
 * that programmatic text does not loop back as a user edit.
 */
package ixledex.tool.plugin.ui.widget;

import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.io.event.FocusEvent;
import com.ixledex.io.event.FocusListener;
import com.ixledex.io.log.Log;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

import java.util.Objects;

@WidgetXml("/ixledex/tool/plugin/ui/widget/numeric-field.ui.json")
public class NumericField extends Panel {

	@BindToName("value")
	private TextField field;
	@BindToName("more")
	private Label more;
	@BindToName("less")
	private Label less;

	/**
	 * This flag is cleared only inside refreshText, which makes the field's change listener ignore
	 * the text it writes; applyValue also checks it before calling listeners.
	 */
	private volatile boolean	notifying = true;
	/**
	 * Null means there is no value, and refreshText then empties the field and disables it along
	 * with both step labels.
	 */
	private Double				value;
	private float				increment = 1;
	private final Array<ChangeEventListener> changeEventListeners = new Array<>();

	@BindAutoInit
	public final void widgetAutoInit() {
		bindTo(this);

		this.field.addChangeListener(e -> {
			if(this.notifying) {

				// Passing false keeps the text being typed from being rewritten under the user on
				// every keystroke.
				this.applyValue(this.field.getTextAsDoubleOrSet(this.value), false);
			}
		});
		// When focus is lost, the text is rewritten from the value in its float form, so typing 2
		// shows 2.0 once the field loses focus.
		this.field.addFocusListener(new FocusListener() {
			public final void focusLost( final FocusEvent e ) {
				NumericField.this.refreshText();
			}
		});
		this.less.addActionListener(e -> {
			this.applyValue(this.value - this.stepFor(e),true);
		});
		this.more.addActionListener(e -> {
			this.applyValue(this.value + this.stepFor(e),true);
		});
		this.refreshText();
	}

	/**
	 * With an increment of 1, a plain click steps by 1 and a Shift-click steps by 0.1.
	 */
	private float stepFor(final ActionEvent e) {
		return e.isShiftDown() ? this.increment / 10f
				: this.increment;
	}

	/**
	 * Nothing happens when the new value equals the current one. Otherwise the order is:
	 * beforeChange on all listeners, store the value, optionally refresh the text, fire the
	 * panel's change, then afterChange. Each listener call is wrapped, so a listener that throws
	 * is logged and the remaining ones still run.
	 */
	private void applyValue(final double value, final boolean refreshText) {
		if(!this.value.equals(value)) {
			if(this.notifying) {
				for(final ChangeEventListener listener : this.changeEventListeners) {
					try{
						listener.beforeChange();
					}catch( final Throwable t ) {
						Log.printStack(t);
					}
				}
			}
			this.value = value;
			if(refreshText) {
				this.refreshText();
			}
			if(this.notifying) {
				this.fireChange();
				for(final ChangeEventListener listener : this.changeEventListeners) {
					try{
						listener.afterChange();
					}catch( final Throwable t ) {
						Log.printStack(t);
					}
				}
			}
		}
	}

	private void refreshText() {
		this.notifying = false;
		final boolean enabled;
		if(enabled = this.value != null){
			// The value is shown narrowed to float, so any precision the double has beyond float
			// is not displayed.
			this.field.setText(Float.toString(this.getNumeric().floatValue()));
		}else{
			this.field.setText(null);
		}
		this.field.setEnabled(enabled);
		this.less.setEnabled(enabled);
		this.more.setEnabled(enabled);
		// This is restored only after every setText above, so the change events those calls raise
		// are skipped by the field listener.
		this.notifying = true;
	}

	/**
	 * Returns the stored double narrowed to float, or null when there is no value.
	 */
	public Float getNumeric() {
		if(this.value == null) {
			return null;
		}
		return this.value.floatValue();
	}
	/**
	 * This is a programmatic setter. It compares after widening to double, then updates the text
	 * and enabled state, but calls no listeners and fires no change.
	 */
	public final void setNumeric( final Float numeric ) {
		final Double newValue = numeric == null ? null : numeric.doubleValue();
		if(!Objects.equals(this.value,newValue)) {
			this.value = newValue;
			this.refreshText();
		}
	}

	/**
	 * True while the field reports it is adjusting or while either step label is in the middle of
	 * an action.
	 */
	public final boolean isValueAdjusting() {
		return this.field.isValueAdjusting() || this.more.isInAction() || this.less.isInAction();
	}

	public final void setEditable( final boolean editable ) {
		this.field.setEditable(editable);
	}

	public boolean isEditable() {
		return this.field.isEditable();
	}

	public final void setDelayEvents( final boolean delayEvents ) {
		this.field.setDelayEvents(delayEvents);
	}

	public final boolean isDelayEvents() {
		return this.field.isDelayEvents();
	}
	@Override
	public final boolean addChangeListener( final ChangeListener listener ) {
		return super.addChangeListener(listener);
	}

	@Override
	public boolean removeChangeListener( final ChangeListener listener ) {
		return super.removeChangeListener(listener);
	}
	public void addFocusListener( final FocusListener listener ) {
		this.field.addFocusListener(listener);
		this.more.addFocusListener(listener);
		this.less.addFocusListener(listener);
	}

	public boolean removeFocusListener( final FocusListener listener ) {
		// The non-short-circuit | makes sure the listener is removed from all three widgets; the
		// result is true if any of them held it.
		return 		this.field.removeFocusListener(listener)
				|	this.more.removeFocusListener(listener)
				|	this.less.removeFocusListener(listener);
	}

	public void addChangeEventListener( final ChangeEventListener listener ) {
		this.changeEventListeners.add(listener);
	}
	public boolean removeChangeEventListener( final ChangeEventListener listener ) {
		return this.changeEventListeners.remove(listener);
	}

	private void notifyBeforeChange() {
		for(final ChangeEventListener listener : this.changeEventListeners) {
			try{
				listener.beforeChange();
			}catch(final Throwable e) {
				Log.printStack(e);
			}
		}
	}
	private void notifyAfterChange() {
		for(final ChangeEventListener listener : this.changeEventListeners) {
			try{
				listener.afterChange();
			}catch(final Throwable e) {
				Log.printStack(e);
			}
		}
	}

	public float getIncrement(  ) {
		return this.increment;
	}

	public void setIncrement( final float increment ) {
		this.increment = increment;
	}
}
