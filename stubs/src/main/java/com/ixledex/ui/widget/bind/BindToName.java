// Stand-in for the engine's com.ixledex.ui.widget.bind.BindToName: marks a field to receive the descendant widget
// of the given name (the field's own name when the value is empty).
package com.ixledex.ui.widget.bind;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface BindToName
{
    String value() default "";
}
