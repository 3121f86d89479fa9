// Stand-in for the engine's com.ixledex.gamekit.annotation.Range: the bounds of a numeric component field.
package com.ixledex.gamekit.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Range
{
    float min();

    float max();
}
