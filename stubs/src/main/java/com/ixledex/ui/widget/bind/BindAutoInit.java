// Stand-in for the engine's com.ixledex.ui.widget.bind.BindAutoInit: marks a no-argument method that the layout
// loader runs once the widget's subtree is built.
package com.ixledex.ui.widget.bind;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface BindAutoInit
{
}
