package app;

/**
 * An action run with a single argument.
 */
@FunctionalInterface
public interface Action<T extends ContextAware> {

    /**
     * Run the action with argument as a bean.
     * @param arg bean
     */
    void run (T arg);
}
