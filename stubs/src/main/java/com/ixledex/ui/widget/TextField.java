// Stand-in for the engine's com.ixledex.ui.widget.TextField: an editable text. setText fires the change listeners
// when the text changes (isValueAdjusting false); getTextAsXOrSet parse the text and, when it does not parse,
// write the given value back (without firing) and return it.
package com.ixledex.ui.widget;

import java.util.Locale;
import java.util.Objects;

public class TextField extends Widget
{
    private String text = "", prepender, appender;
    private boolean editable = true, delayEvents, lowerCase;

    public TextField()
    {
    }

    public TextField(String text)
    {
        this.text = text == null ? "" : text;
    }

    public String getText()
    {
        return text;
    }

    /** Null clears the field. */
    public void setText(String text)
    {
        String value = text == null ? "" : lowerCase ? text.toLowerCase(Locale.ROOT) : text;
        if (Objects.equals(this.text, value)) return;
        this.text = value;
        fireChange();
    }

    /** The fixed prefix shown before the text, or null. */
    public String getPrepender()
    {
        return prepender;
    }

    public void setPrepender(String prepender)
    {
        this.prepender = prepender;
    }

    /** The fixed suffix shown after the text (e.g. an extension), or null. */
    public void setAppender(String appender)
    {
        this.appender = appender;
    }

    /** The prefix followed by the text and the suffix. */
    public String getFullText()
    {
        return (prepender == null ? "" : prepender) + text + (appender == null ? "" : appender);
    }

    public boolean isEditable()
    {
        return editable;
    }

    public void setEditable(boolean editable)
    {
        this.editable = editable;
    }

    /** With delayed events the change listeners hear only of validated edits (enter, focus lost). */
    public boolean isDelayEvents()
    {
        return delayEvents;
    }

    public void setDelayEvents(boolean delayEvents)
    {
        this.delayEvents = delayEvents;
    }

    public void setLowerCase(boolean lowerCase)
    {
        this.lowerCase = lowerCase;
    }

    public float getTextAsFloatOrSet(float value)
    {
        try
        {
            return Float.parseFloat(text.trim());
        }
        catch (NumberFormatException e)
        {
            this.text = Float.toString(value);
            return value;
        }
    }

    public double getTextAsDoubleOrSet(double value)
    {
        try
        {
            return Double.parseDouble(text.trim());
        }
        catch (NumberFormatException e)
        {
            this.text = Double.toString(value);
            return value;
        }
    }

    public int getTextAsIntOrSet(int value)
    {
        try
        {
            return Integer.parseInt(text.trim());
        }
        catch (NumberFormatException e)
        {
            this.text = Integer.toString(value);
            return value;
        }
    }
}
