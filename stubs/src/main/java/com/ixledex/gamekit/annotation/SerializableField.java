// Stand-in for the engine's com.ixledex.gamekit.annotation.SerializableField: marks a component field the editor
// shows and saves, with its label and description.
package com.ixledex.gamekit.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SerializableField
{
    String value() default "";

    String desc() default "";
}
