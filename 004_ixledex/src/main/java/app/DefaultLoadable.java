/*
 * Concrete Loadable with no members of its own.
 */
package app;

public final class DefaultLoadable implements Loadable {
}
