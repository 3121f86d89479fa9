// Stand-in for the engine's com.ixledex.ui.widget.CheckButton: a check box drawn as a toggle button.
package com.ixledex.ui.widget;

import com.ixledex.ui.Sprite;

public class CheckButton extends CheckBox
{
    private Sprite check, uncheck;

    public CheckButton()
    {
    }

    public CheckButton(Widget additionalWidget)
    {
        super(additionalWidget);
    }

    public void setCheck(Sprite check)
    {
        this.check = check;
    }

    public void setUncheck(Sprite uncheck)
    {
        this.uncheck = uncheck;
    }
}
