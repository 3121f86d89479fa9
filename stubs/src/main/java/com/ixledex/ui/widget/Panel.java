// Stand-in for the engine's com.ixledex.ui.widget.Panel: a container widget (children, layout, style).
package com.ixledex.ui.widget;

import com.ixledex.ui.layout.ILayout;

public class Panel extends Widget
{
    public Panel()
    {
    }

    public Panel(ILayout layout)
    {
        setLayout(layout);
    }
}
