// Stand-in for the engine's com.ixledex.ui.widget.CheckBox: a selectable box with an optional label next to it.
// setSelected fires the change listeners when the state changes (isValueAdjusting false); a click
// (performAction) toggles it as the user would (isValueAdjusting true), then fires the action listeners.
package com.ixledex.ui.widget;

import com.ixledex.io.event.ActionEvent;
import com.ixledex.ui.UI;

public class CheckBox extends Label
{
    private boolean selected;
    private String checkStyle;
    private Widget additionalWidget;

    public CheckBox()
    {
    }

    public CheckBox(Widget additionalWidget)
    {
        setAdditionalWidget(additionalWidget);
    }

    public boolean isSelected()
    {
        return selected;
    }

    public void setSelected(boolean selected)
    {
        if (this.selected == selected) return;
        this.selected = selected;
        fireChange();
    }

    /** The label shown next to the box (its text is the check box's text when it has none of its own). */
    public Widget getAdditionalWidget()
    {
        return additionalWidget;
    }

    public void setAdditionalWidget(Widget additionalWidget)
    {
        if (this.additionalWidget != null) remove(this.additionalWidget);
        this.additionalWidget = null;
        if (additionalWidget != null) add(additionalWidget);
    }

    /** The first child, as a layout file gives it, is the additional widget. */
    @Override
    public boolean add(Widget widget)
    {
        if (additionalWidget == null) additionalWidget = widget;
        return super.add(widget);
    }

    @Override
    public String getText()
    {
        String text = super.getText();
        if (text == null && additionalWidget instanceof Label) return ((Label) additionalWidget).getText();
        return text;
    }

    public String getCheckStyle()
    {
        return checkStyle;
    }

    public void setCheckStyle(String checkStyle)
    {
        this.checkStyle = checkStyle;
    }

    /** What a click does: toggles the box. */
    protected void click()
    {
        setSelected(!selected);
    }

    @Override
    protected boolean onActionPerformed(UI ui, ActionEvent event)
    {
        boolean adjusting = isValueAdjusting();
        setValueAdjusting(true);
        try
        {
            click();
        }
        finally
        {
            setValueAdjusting(adjusting);
        }
        return false;
    }
}
