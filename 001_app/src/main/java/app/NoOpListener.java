/*
 * Empty read-only attribute type with no state or behaviour of its own.
 */
package app;

public final class NoOpListener implements ReadOnlyAttribute {
}
