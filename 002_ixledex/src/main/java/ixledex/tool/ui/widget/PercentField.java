/*
 * Edits a Percent value through a text field, plus a "+" button that opens a popup holding a
 * slider. Both the text field and the slider pass their new value to applyPercent, which writes it
 * into the current Percent object, rewrites the text and notifies listeners around the change. The
 * listening flag is shared state: updateText clears it while it rewrites the text, so the text
 * field's own change events are dropped instead of running applyPercent again. setPercent replaces
 * the edited object without notifying anyone, and a null Percent disables the text field and the
 * button.
 */
package ixledex.tool.ui.widget;

import ixledex.tool.plugin.ui.widget.ChangeEventListener;

import com.ixledex.font.Anchor;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.io.log.Log;
import com.ixledex.math.Percent;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.ui.layout.LinearLayout;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Orientation;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Slider2;
import com.ixledex.ui.widget.TextField;
import com.ixledex.util.Array;

public class PercentField extends Panel {

    private final TextField textField;
    private final Label plusButton;
    private final Panel popup;
    private final Label percentLabel;
    private final Slider2 slider;

    /**
     * The object being edited. applyPercent changes it through set rather than replacing this
     * reference.
     */
    private Percent percent;
    /**
     * Kept here so isEditable can answer without asking the child widgets.
     */
    private boolean editable;
    // False while the text field is updated programmatically, so its change events are ignored.
    private volatile boolean listening = true;
    /**
     * Told before and after each change made through the text field or slider. Exceptions they
     * throw are logged, and the remaining listeners still run.
     */
    private final Array<ChangeEventListener> changeEventListeners = new Array<>();

    public PercentField() {
        super();

        textField = new TextField();
        popup = new Panel();
        percentLabel = new Label();
        slider = new Slider2();

        final ChangeListener changeListener = event -> {
            // Skips events raised by updateText's own setText calls, and all edits while no
            // Percent is set.
            if (!listening || percent == null) {
                return;
            }

            final float oldValue = percent.get();
            // Reads the typed number, passing the current value as the fallback.
            final float newValue = textField.getTextAsFloatOrSet(oldValue);
            applyPercent(new Percent(newValue));
        };

        textField.addChangeListener(changeListener);
        Constraint textFieldConstraint = textField.getConstraint();
        textFieldConstraint.fillWidth = true;
        textFieldConstraint.fillHeight = true;
        // The text field takes all spare width in the horizontal row, and the button keeps its
        // scaled fixed width.
        textFieldConstraint.weightX = 1;
        textField.setInsets(0, 0, 0, 0);

        plusButton = new Label();
        plusButton.setText("+");
        plusButton.setStyle("labelWithButton-default");
        plusButton.setSize(UI.scale(12), -1);
        Constraint plusButtonConstraint = plusButton.getConstraint();
        plusButtonConstraint.fillWidth = true;
        plusButtonConstraint.fillHeight = true;
        plusButton.setInsets(0, 2, 0, 0);
        plusButton.addActionListener(event -> {
            // Sizes the popup to this field's viewport width and moves the slider to the stored
            // value before showing it, so the popup opens at the current value.
            final int w = getViewportInternal().width;
            slider.setPercent(percent.get());
            popup.forceSize(w, 0);
            popup.setVisible(true);
        });

        add(textField);
        add(plusButton);
        setLayout(new LinearLayout(Orientation.horizontal));

        setupPopup();

        updateText();
    }

    private void setupPopup() {
        percentLabel.setText("%");
        Constraint percentLabelConstraint = percentLabel.getConstraint();
        percentLabelConstraint.gridX = 0;
        percentLabelConstraint.gridY = 0;
        percentLabelConstraint.anchor = Anchor.Center;

        Constraint sliderConstraint = slider.getConstraint();
        sliderConstraint.gridX = 1;
        sliderConstraint.gridY = 0;
        sliderConstraint.fillWidth = true;
        sliderConstraint.weightX = 1;

        final ChangeListener changeListener = event -> {
            final float newPercent = slider.getPercent();
            applyPercent(new Percent(newPercent));
        };

        // Caps the slider at 100, and its reading becomes the new Percent value directly.
        slider.setMaxValue(100);
        slider.setShowText(true);
        slider.addChangeListener(changeListener);

        popup.setStyle("panelWithBorder-default");
        popup.setInsets(0, 0, 0, 0);
        // Pins the popup's top-right corner to this field's bottom-right corner, so it opens below
        // the field, aligned to its right edge.
        popup.setLocationAnchor(Anchor.TopRight);
        popup.setLocationRef2(this);
        popup.setLocationRefAnchor(Anchor.BotRight);
        popup.setLayout(new GridLayout());
        popup.add(percentLabel);
        popup.add(slider);
        popup.setVisible(false);

        setPopup(popup);
    }

    private void updateText() {
        // Cleared for the whole update, so the setText calls below don't reach applyPercent
        // through the text field's listener. It is set back at the end.
        listening = false;

        // A null Percent empties the text field and disables both the field and the button.
        final boolean enable = percent != null;
        if (enable) {
            textField.setText(Float.toString(percent.get()));
        }
        else {
            textField.setText(null);
        }
        textField.setEnabled(enable);
        plusButton.setEnabled(enable);

        listening = true;
    }

    private void commitText() {
        if (percent == null) {
            return;
        }

        float oldValue = percent.get();
        float newValue = textField.getTextAsFloatOrSet(oldValue);
        applyPercent(new Percent(newValue));
    }

    private void applyPercent(Percent newPercent) {
        // An equal value causes no events. When listening is false, the value is still stored but
        // all notifications are skipped. Otherwise the order is: before-listeners, set, text
        // refresh, fireChange, after-listeners.
        if (!percent.equals(newPercent)) {
            if (listening) {
                notifyBeforeChange();
            }
            percent.set(newPercent);
            updateText();
            if (listening) {
                fireChange();
                notifyAfterChange();
            }
        }
    }

    public final void setPercent(Percent newPercent) {
        // Compares references, so passing the same object again does nothing. A new object
        // refreshes the text and closes the popup but notifies no listeners.
        if (percent != newPercent) {
            percent = newPercent;
            updateText();
            popup.setVisible(false);
        }
    }

    public final Percent getPercent() {
        return percent;
    }

    private void hidePopup() {
        updateText();
        popup.setVisible(false);
    }

    public final boolean isValueAdjusting() {
        // True while either child reports an ongoing adjustment.
        return textField.isValueAdjusting() || slider.isValueAdjusting();
    }

    public final void setEditable(boolean editable) {
        this.editable = editable;
        textField.setEditable(editable);
        // The slider follows the same setting, so neither input can change the value when editing
        // is turned off.
        slider.setEditable(editable);
    }

    public final boolean isEditable() {
        return editable;
    }

    public final void setDelayEvents(boolean delayEvents) {
        // Only the text field's event delaying is configured. The slider is unaffected.
        textField.setDelayEvents(delayEvents);
    }

    public final boolean isDelayEvents() {
        return textField.isDelayEvents();
    }

    // Forward registering ChangeListener.
    @Override
    public final boolean addChangeListener(ChangeListener listener) {
        return super.addChangeListener(listener);
    }

    // Forward unregistering ChangeListener.
    @Override
    public boolean removeChangeListener(ChangeListener listener) {
        return super.removeChangeListener(listener);
    }

    public void addChangeEventListener(ChangeEventListener changeEventListener) {
        changeEventListeners.add(changeEventListener);
    }

    public boolean removeChangeEventListener(ChangeEventListener changeEventListener) {
        return changeEventListeners.remove(changeEventListener);
    }

    private void notifyBeforeChange() {
        for (ChangeEventListener changeEventListener : changeEventListeners) {
            try {
                changeEventListener.beforeChange();
            } catch (Throwable e) {
                Log.printStack(e);
            }
        }
    }

    private void notifyAfterChange() {
        for (ChangeEventListener changeEventListener : changeEventListeners) {
            try {
                changeEventListener.afterChange();
            } catch (Throwable e) {
                Log.printStack(e);
            }
        }
    }
}
