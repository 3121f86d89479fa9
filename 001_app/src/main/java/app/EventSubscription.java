package app;

import java.lang.reflect.Method;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * A representation of a bean and a method within it.
 * Used for registering listeners.
 */
@Getter
@EqualsAndHashCode
@AllArgsConstructor
public final class EventSubscription {
    /**
     * Lombok equality covers all four fields, so registering the same method for the same event
     * twice yields an equal subscription.
     */
    private final Class beanClass;

    private final Method method;

    @Getter(AccessLevel.PRIVATE)
    private final Class<? extends Attribute> eventType;

    private final LoadMode threadMode;
}
