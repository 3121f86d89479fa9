/*
 * A Resource with no state, so only its type carries meaning.
 */
package app;

public final class SceneReadyEvent implements Resource {

}
