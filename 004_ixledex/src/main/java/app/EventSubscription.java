package app;

import java.lang.reflect.Method;

/**
 * Represents an event subscription on methods of a given class.
 */
@lombok.Getter
@lombok.EqualsAndHashCode
@lombok.RequiredArgsConstructor
public final class EventSubscription {
    /**
     * The class that should have an instance that will be notified on subscribed events 
     */
    private final Class owner;

    /**
     * The method that will be used to notify the appropriate component listener
     */
    private final Method method;

    /**
     * The event type for which this subscription were subscribed.
     */
    @lombok.Getter(lombok.AccessLevel.PRIVATE)
    private final Class<? extends Event> eventType;

    /**
     * How this event are notified (on the current Thread or on another Thread)
     */
    private final DispatchMode mode;
}
