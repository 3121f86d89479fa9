// Stand-in for the engine's com.ixledex.ui.widget.Slider2: a slider with a text showing its value and optional
// adjust buttons; the value runs from 0 to a maximum (1 by default) and each change fires the change listeners.
package com.ixledex.ui.widget;

public class Slider2 extends Slider
{
    private String displayFormat;
    private boolean editable = true, showText = true, useAdjustableButton = true;

    public void setDisplayFormat(String displayFormat)
    {
        this.displayFormat = displayFormat;
    }

    /** The value as shown (with the display format when one is set). */
    public String getDisplayText()
    {
        return displayFormat == null ? Float.toString(getValue()) : String.format(displayFormat, getValue());
    }

    public boolean isEditable()
    {
        return editable;
    }

    public void setEditable(boolean editable)
    {
        this.editable = editable;
    }

    public void setShowText(boolean showText)
    {
        this.showText = showText;
    }

    public void setUseAdjustableButton(boolean useAdjustableButton)
    {
        this.useAdjustableButton = useAdjustableButton;
    }
}
