/*
 * Runtime type annotation for a module: Translatable dependency classes and required and optional
 * file strings, all empty by default, plus a Description that must be given.
 */
package app;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Module's meta-information.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ModuleInfo {
    Class<? extends Translatable>[] dependencies() default {};
    String[] requiredFiles() default {};
    String[] optionalFiles() default {};
    Description info();
}
