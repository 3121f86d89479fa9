/*
 * Lets an object return the AppContext it belongs to.
 */
package app;

public interface ContextAware {
    AppContext getApplication();
}
