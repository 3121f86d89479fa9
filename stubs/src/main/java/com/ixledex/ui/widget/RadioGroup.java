// Stand-in for the engine's com.ixledex.ui.widget.RadioGroup: keeps at most one of its radio buttons selected and
// tells its change listeners (event source: the newly selected button, or null) when the selection moves.
package com.ixledex.ui.widget;

import com.ixledex.io.event.ChangeEvent;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.util.Array;

public class RadioGroup
{
    private final Array<RadioButton> buttons = new Array<>();
    private final Array<ChangeListener> changeListeners = new Array<>();
    private RadioButton selected;

    public void add(RadioButton button)
    {
        buttons.add(button);
        button.setGroup(this);
        if (button.isSelected())
        {
            if (selected != null) button.setSelectedInGroup(false);
            else selected = button;
        }
    }

    public void remove(RadioButton button)
    {
        if (buttons.remove(button)) button.setGroup(null);
        if (selected == button) selected = null;
    }

    public Array<RadioButton> getButtons()
    {
        return new Array<>(buttons);
    }

    public RadioButton getSelected()
    {
        return selected;
    }

    /** Selects the button (null unselects all), unselecting the others. */
    public void setSelected(RadioButton button)
    {
        if (button == selected) return;
        RadioButton previous = selected;
        selected = button;
        if (previous != null) previous.setSelectedInGroup(false);
        if (button != null) button.setSelectedInGroup(true);
        ChangeEvent event = new ChangeEvent(button);
        for (ChangeListener listener : new Array<>(changeListeners)) listener.valueChanged(event);
    }

    public boolean addChangeListener(ChangeListener listener)
    {
        return changeListeners.add(listener);
    }

    public boolean removeChangeListener(ChangeListener listener)
    {
        return changeListeners.remove(listener);
    }
}
