// Stand-in for the engine's com.ixledex.ui.widget.Label: a text (or text object, shown by its toString, e.g. a
// translatable string) that can be clicked (action listeners).
package com.ixledex.ui.widget;

import com.ixledex.font.Anchor;
import com.ixledex.math.Color4;

public class Label extends Widget
{
    private Object textObject;
    private Anchor textAnchor = Anchor.Left;
    private String fontName;
    private int fontSize;
    private Color4 color;
    private Color4 colorOver;
    private boolean inAction;

    public Label()
    {
    }

    public Label(Object textObject)
    {
        this.textObject = textObject;
    }

    public String getText()
    {
        return textObject == null ? null : textObject.toString();
    }

    public void setText(String text)
    {
        textObject = text;
    }

    public Object getTextObject()
    {
        return textObject;
    }

    public void setTextObject(Object textObject)
    {
        this.textObject = textObject;
    }

    public Anchor getTextAnchor()
    {
        return textAnchor;
    }

    public void setTextAnchor(Anchor textAnchor)
    {
        this.textAnchor = textAnchor;
    }

    public String getFontName()
    {
        return fontName;
    }

    public void setFontName(String fontName)
    {
        this.fontName = fontName;
    }

    public Color4 getColor()
    {
        return color;
    }

    public void setColor(Color4 color)
    {
        this.color = color;
    }

    /** The text colour while the pointer is over the label. */
    public Color4 getColorOver()
    {
        return colorOver;
    }

    public void setColorOver(Color4 colorOver)
    {
        this.colorOver = colorOver;
    }

    /** 0 means the style's size. */
    public int getFontSize()
    {
        return fontSize;
    }

    public void setFontSize(int fontSize)
    {
        this.fontSize = fontSize;
    }

    /** True while the label's action listeners run. */
    public boolean isInAction()
    {
        return inAction;
    }

    @Override
    public void fireAction(com.ixledex.io.event.ActionEvent event)
    {
        inAction = true;
        try
        {
            super.fireAction(event);
        }
        finally
        {
            inAction = false;
        }
    }
}
