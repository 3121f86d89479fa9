// Stand-in for the engine's com.ixledex.ui.widget.RadioButton: a check box that belongs to a RadioGroup; a click
// selects it (never unselects it) and the group unselects the others.
package com.ixledex.ui.widget;

public class RadioButton extends CheckBox
{
    private RadioGroup group;

    public RadioButton()
    {
    }

    public RadioButton(Widget additionalWidget)
    {
        super(additionalWidget);
    }

    public RadioGroup getGroup()
    {
        return group;
    }

    void setGroup(RadioGroup group)
    {
        this.group = group;
    }

    @Override
    public void setSelected(boolean selected)
    {
        if (selected && group != null) group.setSelected(this);
        else super.setSelected(selected);
    }

    /** Sets the state without going through the group. */
    void setSelectedInGroup(boolean selected)
    {
        super.setSelected(selected);
    }

    @Override
    protected void click()
    {
        setSelected(true);
    }
}
