/*
 * A Loadable that declares no members, so it adds nothing beyond the interface.
 */
package app;

public final class EmptyModule implements Loadable {
}
