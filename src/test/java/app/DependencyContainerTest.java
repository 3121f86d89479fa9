/*
 * Checks DependencyContainer with small nested classes: getComponent builds a class and fills both
 * its constructor parameters and its @Bound fields with the same instances the container returns
 * for those classes. @PostConstruct methods run only after the components they take as parameters.
 * An event dispatched on a container built over another one reaches a subscriber declared for one
 * of the event's supertypes, with the event's fields passed as arguments.
 */
package app;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class DependencyContainerTest
{
    static final List<String> order = new ArrayList<>();

    static final class Store
    {
        String saved;

        @PostConstruct
        void load()
        {
            order.add("store");
        }
    }

    static final class Editor
    {
        final Store store;
        @Bound
        Log log;

        Editor(Store store)
        {
            this.store = store;
        }

        @PostConstruct
        void start(Store ready)
        {
            order.add("editor");
        }
    }

    static final class Log
    {
    }

    static final class Saved implements Event
    {
        final String text;

        Saved(String text)
        {
            this.text = text;
        }
    }

    static final class Listener
    {
        @Bound
        Store store;

        @Subscribes(eventType = Event.class)
        void onAny(String text)
        {
            store.saved = text;
        }
    }

    @Test
    void fillsConstructorAndBoundFieldsWithSharedComponents()
    {
        DependencyContainer container = new DependencyContainer(null);

        Editor editor = container.getComponent(Editor.class);

        assertSame(container.getComponent(Store.class), editor.store);
        assertSame(container.getComponent(Log.class), editor.log);
    }

    @Test
    void postConstructWaitsForTheComponentsItTakes()
    {
        // order is static and the @PostConstruct methods append to it on every build, other tests'
        // builds included, so it is emptied first.
        order.clear();
        new DependencyContainer(null).getComponent(Editor.class);
        assertEquals(List.of("store", "editor"), order);
    }

    @Test
    void eventsReachSubscribersOfTheirSupertypeWithTheirFieldsAsArguments()
    {
        DependencyContainer module = new DependencyContainer(new DependencyContainer(null));
        Listener listener = module.getComponent(Listener.class);

        // Saved's text field fills onAny's String parameter, which writes it into the Store bound
        // into the Listener.
        module.dispatchEvent(new Saved("level 1"), null);

        assertEquals("level 1", listener.store.saved);
    }
}
