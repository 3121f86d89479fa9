/*
 * Single-method callback that performs a command on a given provider object.
 */
package app;

@FunctionalInterface
public interface Action<T extends SceneAppProvider> {

	void run(T g);
}
