// Stand-in for the engine's com.ixledex.ui.widget.SelectButton: a button that stays down when selected.
package com.ixledex.ui.widget;

public class SelectButton extends CheckBox
{
    public SelectButton()
    {
    }

    public SelectButton(Widget additionalWidget)
    {
        super(additionalWidget);
    }
}
