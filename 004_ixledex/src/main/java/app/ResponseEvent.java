package app;

/**
 * An event whose poster always gets its callback, whether or not a subscriber handled it.
 */
public interface ResponseEvent extends Event {
}
