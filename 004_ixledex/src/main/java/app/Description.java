/*
 * Runtime annotation on types giving a title, description and icon string, each empty by default;
 * ModuleInfo carries one as info.
 */
package app;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Description {
    String title() default "";
    String description() default "";
    String icon() default "";
}
