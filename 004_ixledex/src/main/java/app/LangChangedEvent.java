package app;

/**
 * Event emitted when the language has changed.
 */
public final class LangChangedEvent implements Resource {

}
