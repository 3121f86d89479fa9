// Stand-in for the engine's com.ixledex.ui.widget.bind.WidgetXml: names the layout file (XML or JSON) of a widget
// class; see serialize.UiIO.
package com.ixledex.ui.widget.bind;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface WidgetXml
{
    String value();
}
