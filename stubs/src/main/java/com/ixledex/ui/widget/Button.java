// Stand-in for the engine's com.ixledex.ui.widget.Button: a clickable label with a button style.
package com.ixledex.ui.widget;

public class Button extends Label
{
    public Button()
    {
    }

    public Button(Object textObject)
    {
        super(textObject);
    }
}
