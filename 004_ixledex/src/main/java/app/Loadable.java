/*
 * Resource sub-interface that declares no methods of its own.
 */
package app;

public interface Loadable extends Resource {
}
