/*
 * Empty final class with no members, state or behaviour.
 */
package app;

public final class Placeholder {
}
