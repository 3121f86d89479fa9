/*
 * Keeps one component per class, builds missing ones through their first constructor and finishes
 * them inside a per-call initialization scope. register, wire, loadModule and post (through
 * unregister) open a scope and queue objects in it, then run initializeScope. That method first
 * fills constructor-matched final fields and Bound fields, which can create and queue further
 * components. It then runs the Startup methods of each queued bean whose parameters are no longer
 * waiting, and after that registers its Subscribes methods. post sends an event to every
 * subscription registered for the event's class or one of its supertypes, and lookups walk the
 * parent chain before the local map.
 */
package app;

import com.ixledex.io.log.Check;
import com.ixledex.io.log.Log;
import com.ixledex.threading.Task;
import com.ixledex.util.Reflection;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A component container.
 * Components are created through their first constructor, fields annotated with {@link Inject}
 * are injected, methods annotated with {@link Startup} are invoked once their parameters are ready
 * and methods annotated with {@link Hook} are notified of posted events.
 * Lookups consult the parent container first.
 */
public final class ComponentContainer {

    /**
     * The initialization scope of the current thread, if any.
     */
    private static final ThreadLocal<Scope> currentScope = new ThreadLocal<>();

    /**
     * The parent container, consulted first when looking up components.
     */
    private final ComponentContainer parent;

    /**
     * The map of instances.
     */
    private final Map<Class, Object> instances = new HashMap<>();

    /**
     * The map of event handlers.
     */
    private final Map<Class, Set<EventSubscription>> handlers = new HashMap<>();

    /**
     * Caches, per class, whether it carries the Lazy annotation, so unregister checks each class
     * only once.
     */
    private final Map<Class, Boolean> eventListenerCache = new ConcurrentHashMap<>();

    /**
     * Caches, per class, whether it carries the Eager annotation; unregister and wire both read
     * it.
     */
    private final Map<Class, Boolean> singletonCache = new ConcurrentHashMap<>();

    /**
     * Whether the current thread is inside an initialization scope.
     */
    public static boolean getUi() {
        return currentScope.get() != null;
    }

    /**
     * Each call gets a fresh Scope, which it publishes through the thread-local for getUi and
     * hands to code. The finally block clears the thread-local even when code throws.
     */
    private void runInScope(Consumer<Scope> code) {
        final Scope scope = new Scope();
        currentScope.set(scope);
        try {
            code.accept(scope);
        } finally {
            currentScope.set(null);
        }
    }

    /**
     * Stores the bean under its exact runtime class, replacing any earlier instance of that class.
     * It then initializes the bean together with every component created while its fields were
     * filled.
     */
    public final void register(Object bean) {
        runInScope(scope -> {
            registerInScope(bean, scope);
            initializeScope(scope);
        });
    }

    /**
     * Because the key is getClass(), a later lookup finds the bean only by that exact class, never
     * by a supertype or interface.
     */
    private void registerInScope(Object bean, Scope scope) {
        scope.pending.add(bean);
        instances.put(bean.getClass(), bean);
    }

    /**
     * Acts only on beans whose class carries Eager or Lazy, and passes them to wire; any other
     * bean is ignored. Nothing is removed from instances or handlers here.
     */
    public final void unregister(Object bean) {
        final boolean isSingleton = singletonCache.computeIfAbsent(bean.getClass(), k -> k.isAnnotationPresent(Eager.class)).booleanValue();
        final boolean isEventListener = eventListenerCache.computeIfAbsent(bean.getClass(), k -> k.isAnnotationPresent(Lazy.class)).booleanValue();
        if (isSingleton || isEventListener) {
            wire(bean);
        }
    }

    /**
     * An Eager bean goes through register, which stores it and runs its Startup methods and
     * handler registration. Any other bean only gets its Bound fields injected, and the
     * dependencies created for them are initialized; the bean is never queued, so its own Startup
     * and Subscribes methods do not run here.
     */
    public final void wire(Object bean) {
        if (singletonCache.computeIfAbsent(bean.getClass(), k -> k.isAnnotationPresent(Eager.class)).booleanValue()) {
            register(bean);
        } else {
            runInScope(scope -> {
                injectFields(bean, scope);
                initializeScope(scope);
            });
        }
    }

    /**
     * Returns the instance found in the parent chain or in this container; otherwise it creates
     * one and initializes it along with its dependencies. The one-element array carries the result
     * out of the lambda.
     */
    public final <T> T loadModule(Class<T> type) {
        final Object[] result = new Object[1];
        runInScope(scope -> {
            result[0] = resolve(type, scope);
            initializeScope(scope);
        });

        // The cast holds because each map value is an instance of its key: register keys by
        // getClass, and resolve stores objects built from the key's own constructor.
        return (T) result[0];
    }

    /**
     * Phase one drains pending and fills fields, and phase two runs Startup methods until a pass
     * makes no progress.
     */
    private void initializeScope(Scope scope) {
        while (!scope.pending.isEmpty()) {
            // Taking the last element treats pending as a stack, so the dependencies queued while
            // this bean's fields are filled are handled before beans queued earlier.
            final Object bean = scope.pending.remove(scope.pending.size() - 1);
            // The bean moves to created before its fields are filled, so runStartup treats it as
            // not yet started.
            scope.created.add(bean);

            // Fill still-null final fields matching the constructor parameter types.
            final Constructor<?>[] constructors = Reflection.getConstructors(bean.getClass());
            if (constructors.length > 0) {
                for (Parameter param : constructors[0].getParameters()) {
                    final Class<?> paramType = param.getType();
                    Field finalField = null;

                    Field targetField = null;
                    for (Field field : Reflection.getAllFields(bean.getClass())) {
                        // Takes the first final field whose declared type equals or is a supertype
                        // of the parameter type; if none matches, targetField stays null. With two
                        // parameters of the same type both pick the same field, and the second is
                        // skipped because the field is no longer null.
                        if (Modifier.isFinal(field.getModifiers()) && field.getType().isAssignableFrom(paramType)) {
                            targetField = field;
                            break;
                        }
                    }

                    finalField = targetField;

                    try {
                        // A field the constructor already set is left alone. resolve may create a
                        // new component, which registerInScope pushes onto pending for this same
                        // loop.
                        if (Reflection.isFieldValue(bean, finalField, null)) {
                            Reflection.setFieldValue(bean, finalField, resolve(param.getType(), scope));
                        }
                    } catch (Throwable t) {
                        // The message names the field, or null when no final field matched.
                        throw new RuntimeException("Can't initialize the field " + (finalField == null ? null : finalField.getName()) + " in " + bean.getClass().getName() + " for type " + param.getType(), t);
                    }
                }
            }

            // Bound fields come after the constructor-matched fields; each resolve may queue more
            // components.
            injectFields(bean, scope);
        }

        // Example: created is [A, B] and A's Startup takes B. Pass one defers A because B is still
        // in created, then starts B. Pass two starts A, and the loop ends once created is empty.
        while (!scope.created.isEmpty()) {
            int count = 0;

            for (int i = 0; i < scope.created.size(); i++) {
                final Object bean = scope.created.get(i);

                if (runStartup(bean, scope)) {
                    // Handlers are registered only after Startup succeeds, so a bean receives no
                    // events before it has started.
                    registerEventHandlers(bean);
                    count++;
                    scope.initialized.add(bean);
                    // Decrementing i after the removal keeps the element shifted into slot i from
                    // being skipped.
                    final Object removed = scope.created.remove(i--);
                    assert removed == bean;
                }
            }

            // A pass that starts nothing means every remaining bean waits on another remaining
            // bean, so the loop stops.
            if (count == 0) {
                break;
            }
        }

        Check.checkState(scope.pending.isEmpty(), "Some components was not properly created : %s", scope.pending);
        // Fails when phase two stopped early, listing the beans whose Startup methods never ran.
        Check.checkState(scope.created.isEmpty(), "Some components was not properly initialized due to cyclic PostConstruct initialization : %s", scope.created);
    }

    /**
     * Looks up an existing component, first in the parent container.
     *
     * @param type component type
     * @return component, or {@code null} if none exists
     */
    private Object getModuleConfig(Class type) {
        // The recursion reaches the root first, so the outermost ancestor holding the type wins.
        // The local map is consulted only when no ancestor has the type, and null means none was
        // found.
        Object obj = null;

        if (parent != null) {
            obj = parent.getModuleConfig(type);
        }

        if (obj != null) {
            return obj;
        }

        return instances.get(type);
    }

    /**
     * Returns the existing component, or creates one and also stores it under the requested type,
     * which for a concrete class is the same key registerInScope used.
     */
    private Object resolve(Class type, Scope scope) {
        Object component = getModuleConfig(type);

        if (component == null) {
            component = create(type, scope);
            instances.put(type, component);
        }
        
        return component;
    }

    /**
     * Creates a component through its first constructor.
     */
    private Object create(Class type, Scope scope) {
        // AppContext and its subtypes are never built here, so they must be registered beforehand.
        Check.checkArgument(!AppContext.class.isAssignableFrom(type));

        // Module types can be created only while this container's own map is still empty.
        Check.checkArgument(instances.isEmpty() || !Module.class.isAssignableFrom(type));
        // Entries are never removed during a scope, so a second create of the same type in one
        // scope fails this check.
        Check.checkState(scope.classesInProgress.add(type), "Cyclic dependency detected : %s, use Inject annotation instead of constructor autowiring", type);
        Log.println("Creating component : " + type);
        Constructor<?>[] constructors = Reflection.getConstructors(type);
        if (constructors.length > 0) {
            Constructor<?> constructor = constructors[0];
            try {
                Parameter[] parameters = constructor.getParameters();
                Object[] values = new Object[parameters.length];
                for (int i = 0; i < parameters.length; i++) {
                    // Arguments come only from existing components, and a missing one is passed as
                    // null. Example: new X(Foo) with no Foo yet builds X with null; phase one then
                    // resolves Foo into X's first final field that can hold a Foo.
                    values[i] = getModuleConfig(parameters[i].getType());
                }
                Object bean = Reflection.newInstance(constructor, values);
                // Queued so initializeScope fills its fields and later runs its Startup methods.
                registerInScope(bean, scope);
                return bean;
            } catch (Throwable t) {
                throw new RuntimeException("Can't create component " + type.getName(), t);
            }
        }
        // Reached when Reflection.getConstructors returns no constructor for the type.
        throw new RuntimeException("Can't create the component " + type.getName());
    }

    /**
     * Fills still-null final fields of an object matching its constructor parameter types.
     *
     * @param object item
     */
    private void injectConstructorFields(Object object, Scope scope) {
        final Constructor<?>[] constructors = Reflection.getConstructors(object.getClass());
        if (constructors.length > 0) {
            for (Parameter param : constructors[0].getParameters()) {
                final Class<?> paramType = param.getType();
                Field targetField = null;
                // Applies the same matching rule as phase one: the first final field whose type
                // can hold the parameter type.
                for (Field field : Reflection.getAllFields(object.getClass())) {
                    if (Modifier.isFinal(field.getModifiers()) && field.getType().isAssignableFrom(paramType)) {
                        targetField = field;
                        break;
                    }
                }

                final Field finalField = targetField;

                try {
                    if (Reflection.isFieldValue(object, finalField, null)) {
                        Reflection.setFieldValue(object, finalField, resolve(paramType, scope));
                    }
                } catch (Throwable t) {
                    throw new RuntimeException("Can't initialize the field " + (finalField == null ? null : finalField.getName()) + " in " + object.getClass().getName() + " for type " + paramType, t);
                }
            }
        }
    }

    /**
     * Injects fields of an object.
     *
     * @param object item
     */
    private void injectFields(Object object, Scope scope) {
        // Each Bound field is resolved by its declared type and receives the existing component,
        // parent first, or a newly created one queued for initialization. The field is overwritten
        // even if it was already set.
        for (final Field field : Reflection.findFieldsWithAnnotation(object.getClass(), Bound.class)) {

            try {
                final Object component = resolve(field.getType(), scope);
                Reflection.setFieldValue(object, field, component);
            } catch (final Throwable t) {
                throw new RuntimeException("Can't inject the field " + field.getName() + " in " + object.getClass().getName(), t);
            }
        }
    }

    /**
     * Invokes all methods with {@link Startup} annotation, resolving their
     * parameters from the container.
     *
     * @param object item
     * @return {@code false} if a parameter is not initialized yet
     */
    private boolean runStartup(Object object, Scope scope) {
        // This readiness pass covers every Startup method before any is invoked, so a bean runs
        // either all of its Startup methods in a pass or none. A parameter with no component
        // yields null, which is passed through as is.
        for (final Method method : Reflection.findMethodWithAnnotation(object.getClass(), Startup.class)) {
            for (final Parameter parameter : method.getParameters()) {
                if (scope.created.contains(getModuleConfig(parameter.getType()))) {
                    return false;
                }
            }
        }
        for (final Method method : Reflection.findMethodWithAnnotation(object.getClass(), Startup.class)) {
            try {
                Parameter[] parameters = method.getParameters();
                Object[] values = new Object[parameters.length];
                for (int i = 0; i < parameters.length; i++) {
                    final Object value = getModuleConfig(parameters[i].getType());
                    // A parameter that is still awaiting Startup defers the whole bean. Readiness
                    // is checked for all methods first, so none runs again on the next pass.
                    if (scope.created.contains(value)) {
                        return false;
                    }
                    values[i] = value;
                }

                Reflection.invoke(object, method, values);
            } catch (final Exception e) {
                // Any failure while invoking is rethrown, with the component's class named in the
                // message.
                throw new IllegalStateException("Fail to post construct the component " + object.getClass().getName(), e);
            }
        }

        return true;
    }

    /**
     * Invokes the method with container-resolved arguments, or returns false without invoking
     * while any argument is still awaiting Startup.
     */
    private boolean invokeIfReady(Object object, Method method, Scope scope) throws Exception {
        Parameter[] parameters = method.getParameters();
        Object[] values = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            final Object value = getModuleConfig(parameters[i].getType());
            if (scope.created.contains(value)) {
                return false;
            }
            values[i] = value;
        }
        Reflection.invoke(object, method, values);
        return true;
    }

    /**
     * Registers all methods with {@link Hook} annotation.
     *
     * @param bean bean to register the events from
     */
    private void registerEventHandlers(Object bean) {
        final Class targetAssetClass = bean.getClass();
        // The subscription records the bean's class, not the bean; post looks up the instance by
        // class when the event arrives. The LinkedHashSet keeps registration order and drops a
        // subscription equal to one already present.
        for (final Method method : Reflection.findMethodWithAnnotation(targetAssetClass, Subscribes.class)) {
            final Class eventType = method.getAnnotation(Subscribes.class).eventType();
            // Async-annotated methods are dispatched through a scheduled task, and all others run
            // inline.
            DispatchMode threadMode = method.isAnnotationPresent(Async.class) ? DispatchMode.ASYNC : DispatchMode.DEFAULT;
            handlers
                    .computeIfAbsent(eventType, t -> new LinkedHashSet<>())
                    .add(new EventSubscription(targetAssetClass, method, eventType, threadMode));
        }
    }

    /**
     * Posts an event to the registered handlers.
     *
     * @param event event
     * @param followUp runnable that will be executed after the event was
     * consumed
     * @return {@code true} if the event was posted
     */
    public final boolean post(Attribute event, Runnable followUp) {
        // This passes the event to unregister, so an event whose class carries Eager or Lazy gets
        // wired into the container first.
        unregister(event);
        // HiddenAttribute events count as asynchronous and must come with a followUp.
        final boolean synchronous = !(event instanceof HiddenAttribute);
        Check.checkArgument(synchronous || followUp != null);
        Stream<Class> typeStream = handlers.keySet().stream();

        // Every registered type that equals or is a supertype of the event's class contributes its
        // subscriptions, and distinct removes those reached through several types. The order
        // follows HashMap key iteration.
        final List<EventSubscription> targetList = typeStream
                .filter(t -> t.isAssignableFrom(event.getClass()))
                .flatMap(t -> handlers.get(t).stream())
                .distinct()
                .collect(Collectors.toList());

        for (final EventSubscription subscription : targetList) {
            try {
                // Field values of the event, keyed by field type, plus the event itself.
                final Map<Class, Object> eventMap = new HashMap<>();
                for (Field field : Reflection.getAllFields(event.getClass())) {
                    // Fields that share a type overwrite each other, so the last one iterated
                    // wins.
                    eventMap.put(field.getType(), Reflection.getFieldValue(event, field));
                }
                // Put last, so the event wins over any of its own fields declared with the event's
                // class.
                eventMap.put(event.getClass(), event);

                switch (subscription.getMode()) {
                    case DEFAULT:
                        try {
                            // The instance is looked up by the subscription's class at dispatch
                            // time, and handler exceptions are logged and swallowed.
                            invokeWithEvent(getModuleConfig(subscription.getOwner()), subscription.getMethod(), eventMap);
                        } catch (final Throwable t) {
                            Log.printStack(t);
                        }
                        // With a followUp, the first DEFAULT handler runs, then followUp, and post
                        // returns true, so later handlers are skipped. Without one, the loop
                        // continues to the next handler.
                        if (followUp != null) {
                            runSafely(followUp);
                            return true;
                        }
                        break;
                    case ASYNC:
                        // loadModule cannot create AppContext, because create rejects it, so an
                        // AppContext must already be in the container. The finally block runs
                        // followUp even when the handler throws.
                        loadModule(AppContext.class).getActions().schedule(new Task(task -> {
                            try {
                                invokeWithEvent(getModuleConfig(subscription.getOwner()), subscription.getMethod(), eventMap);
                            } finally {
                                if (followUp != null) {
                                    runSafely(followUp);
                                }
                            }
                            return true;
                        }));
                        // A HiddenAttribute event returns after the first async handler is
                        // scheduled. For other events the loop goes on, and each scheduled task
                        // runs followUp again.
                        if (!synchronous) {
                            return true;
                        }
                        break;
                    default:
                        break;
                }
            } catch (final Throwable t) {
                // Errors while building the event map, or from followUp in the inline path, are
                // logged, and the loop moves to the next subscription.
                Log.printStack(t);
            }
        }

        // Reached when no path returned early, including when no subscription matched.
        return false;
    }

    /**
     * Wraps any followUp failure in a RuntimeException, which then surfaces in whichever path
     * called it.
     */
    private void runSafely(Runnable followUp) {
        try {
            followUp.run();
        } catch (Throwable t) {
            throw new RuntimeException("Error during notifying event producer", t);
        }
    }

    /**
     * Invokes a handler method, taking its parameters from the event data
     * first and from the container otherwise.
     *
     * @param object to invoke the methods on
     * @param method method
     * @param handledDataMap runtime contextual information.
     * @throws Exception exception on reflection
     */
    private void invokeWithEvent(Object object, Method method, Map<Class, Object> handledDataMap) throws Exception {
        final Parameter[] parameters = method.getParameters();
        final Object[] values = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            final Class<?> expectedClassType = parameters[i].getType();

            // Without an exact key, the first entry whose key is a subtype of the parameter type
            // is used, taken in HashMap iteration order. That entry can be a field value rather
            // than the event itself.
            if (!handledDataMap.containsKey(expectedClassType)) {
                int counter = 0;
                for (Map.Entry<Class, Object> entry : handledDataMap.entrySet()) {
                    if (expectedClassType.isAssignableFrom(entry.getKey())) {
                        values[i] = entry.getValue();
                        counter++;
                        break;
                    }
                }

                if (counter == 0) {
                    // Falls back to the container, which yields null when no component of that
                    // type exists.
                    values[i] = getModuleConfig(expectedClassType);
                }
            } else {
                values[i] = handledDataMap.get(expectedClassType);
            }
        }

        Reflection.invoke(object, method, values);
    }

    /**
     * A null parent makes this a root container whose lookups use only its own map.
     */
    public ComponentContainer(ComponentContainer parent) {
        this.parent = parent;
    }

    /**
     * An initialization scope.
     */
    static final class Scope {
        /**
         * Types already created in this scope, used by create to refuse a second creation.
         */
        final Set<Class> classesInProgress = new HashSet<>();
        /**
         * Beans waiting for field filling, used as a stack.
         */
        final List<Object> pending = new ArrayList<>();
        /**
         * Beans whose fields are filled but whose Startup methods have not yet run.
         */
        final List<Object> created = new ArrayList<>();
        final List<Object> initialized = new ArrayList<>();
    }
}
