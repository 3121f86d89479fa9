/*
 * An integer version of the stepper panel: a text field plus more/less labels editing a nullable
 * Integer. Typing and label clicks both go through applyValue, which notifies ChangeEventListeners
 * before and after a real change and fires the panel's change event. refreshText pushes the value
 * into the field while notifying is off, so its own setText does not come back as an edit.
 */
package ixledex.tool.plugin.ui.widget;

import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.io.event.FocusEvent;
import com.ixledex.io.event.FocusListener;
import com.ixledex.io.log.Log;
import com.ixledex.math.MathFunc;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

import java.util.Objects;

@WidgetXml("/ixledex/tool/plugin/ui/widget/numeric-int-field.ui.json")
public class NumericIntField extends Panel {

	@BindToName("value")
	private TextField field;
	@BindToName("more")
	private Label more;
	@BindToName("less")
	private Label less;

	/**
	 * This is false only during refreshText, so the field listener skips the text that method
	 * writes.
	 */
	private volatile boolean	notifying = true;
	/**
	 * A null value blanks and disables the field and both step labels.
	 */
	private Integer				value;
	private int					increment = 1;
	private final Array<ChangeEventListener> changeEventListeners = new Array<>();

	@BindAutoInit
	public final void widgetAutoInit() {
		bindTo(this);

		this.field.addChangeListener(e -> {
			if(this.notifying) {

				// The text is parsed as an int, and refreshText is skipped so the text the user is
				// typing stays as it is.
				this.applyValue(this.field.getTextAsIntOrSet(this.value), false);
			}
		});
		// When focus leaves, the field is reset to the canonical integer text of the current
		// value.
		this.field.addFocusListener(new FocusListener() {
			public final void focusLost( final FocusEvent e ) {
				NumericIntField.this.refreshText();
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
	 * A Shift-click uses a tenth of the increment, rounded down but never below 1: an increment of
	 * 25 gives 2, and an increment of 5 gives 0, which is raised to 1.
	 */
	private int stepFor(final ActionEvent e) {
		return e.isShiftDown() ? MathFunc.max(this.increment / 10,1)
				: this.increment;
	}

	/**
	 * An equal value is a no-op. Otherwise listeners get beforeChange, then the value is stored
	 * and the text is optionally refreshed, and then fireChange and afterChange run. Exceptions
	 * from any listener are logged, so the others still get called.
	 */
	private void applyValue(final int value, final boolean refreshText) {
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
			this.field.setText(Integer.toString(this.getNumeric().intValue()));
		}else{
			this.field.setText(null);
		}
		this.field.setEnabled(enabled);
		this.less.setEnabled(enabled);
		this.more.setEnabled(enabled);
		// This is turned back on only after all the setText calls, so the change events they
		// trigger are ignored by the field listener.
		this.notifying = true;
	}

	/**
	 * This is a programmatic set. It compares the boxed values with null-safe equality and
	 * refreshes the text and enabled state, but does not notify any listeners.
	 */
	public final void setNumeric( final Integer numeric ) {
		if(!Objects.equals(this.value,numeric)) {
			this.value = numeric;
			this.refreshText();
		}
	}

	/**
	 * Reports adjusting while the text field is adjusting or while either step label is performing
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
		// The bitwise | evaluates all three removals, so the listener leaves each widget; the
		// result is true if any one of them held it.
		return 		this.field.removeFocusListener(listener)
				|	this.more.removeFocusListener(listener)
				|	this.less.removeFocusListener(listener);
	}

	/**
	 * Listeners added here receive beforeChange/afterChange around value changes that come from
	 * typing or from the step labels.
	 */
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
	public Integer getNumeric(  ) {
		return this.value;
	}

	public int getIncrement(  ) {
		return this.increment;
	}

	public void setIncrement( final int increment ) {
		this.increment = increment;
	}
}
