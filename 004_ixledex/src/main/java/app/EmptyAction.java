/*
 * An event that carries no data, for signals with nothing to pass.
 */
package app;

public final class EmptyAction implements Event {}
