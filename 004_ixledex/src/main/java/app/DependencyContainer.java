/*
 * Creates components by reflection, wires their dependencies, runs their initialization methods
 * and routes events to subscribed methods. Each public operation runs in a per-thread
 * CreationState. Registered or created objects are pushed as pending, and processPending fills
 * their constructor-matched final fields and Bound fields, which may create more components. It
 * then runs PostConstruct and Startup methods once no parameter component is still waiting, and
 * records Subscribes methods for dispatchEvent. Lookups try the parent container before the local
 * map.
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

@SuppressWarnings("rawtypes")
public final class DependencyContainer {
    /**
     * Non-null only while runInScope runs on this thread; ModuleManager.postEvent uses isInScope
     * to defer event draining.
     */
    private static final ThreadLocal<CreationState> currentState = new ThreadLocal<>();
    public static boolean isInScope() { return currentState.get() != null; }
    private void runInScope(Consumer<CreationState> task) {
        CreationState state = new CreationState();
        currentState.set(state);
        try {
            task.accept(state);
        } finally {
            currentState.set(null);
        }
    }

    public final void addComponent(Object component) {
        // Registering first lets processPending wire the component, run its post-construct methods
        // and record its subscribers in this same scope.
        runInScope(state -> {
            registerComponent(state, component);
            processPending(state);
        });
    }
    
    private void registerComponent(CreationState state, Object component) {
        // Stored under its runtime class only, so lookups by a supertype or interface miss it.
        state.pendingComponents.add(component);
        components.put(component.getClass(), component);
    }
    
    public final void injectIfAnnotated(Object object) {
        // Results are cached per class; only objects whose class carries Eager, Lazy or Service
        // are injected, and others are left untouched.
        boolean eager = eagerFlags.computeIfAbsent(object.getClass(), type -> type.isAnnotationPresent(Eager.class));
        boolean lazy = lazyFlags.computeIfAbsent(object.getClass(), type -> type.isAnnotationPresent(Lazy.class) || type.isAnnotationPresent(Service.class));
        if (eager || lazy) injectAndRegister(object);
    }
    
    /**
     * Eager objects become components that others can look up; other objects only get their fields
     * filled and their post-construct methods run, and are never registered.
     */
    public final void injectAndRegister(Object object) {
        if (eagerFlags.computeIfAbsent(object.getClass(), type -> type.isAnnotationPresent(Eager.class))) {
            addComponent(object);
            return;
        }
        // processPending's closing checks ensure no component of this scope is still waiting, so
        // the object's post-construct methods see initialized dependencies; the object itself is
        // not registered and its Subscribes methods are not recorded.
        runInScope(state -> {
            injectFields(state, object);
            processPending(state);
            invokePostConstruct(state, object);
        });
    }

    public final <T> T getComponent(Class<T> type) {
        // A one-slot array carries the result out of the lambda.
        Object[] container = new Object[1];
        runInScope(state -> {
            container[0] = getOrCreate(state, type);
            processPending(state);
        });
        return (T) container[0];
    }

    private void processPending(CreationState state) {
        // Phase one pops the newest pending object and wires it; wiring may create dependencies,
        // which are pushed here, so the loop ends only when the whole dependency closure is wired.
        while (!state.pendingComponents.isEmpty()) {
            Object component = state.pendingComponents.remove(state.pendingComponents.size() - 1);
            state.initializedComponents.add(component);
            injectConstructorParams(state, component);
            injectFields(state, component);
        }
        // Phase two retries post-construct on wired components in passes; a pass that runs nothing
        // stops the loop.
        while (!state.initializedComponents.isEmpty()) {
            int invokedCount = 0;
            for (int i = 0; i < state.initializedComponents.size(); i++) {
                Object component = state.initializedComponents.get(i);
                if (invokePostConstruct(state, component)) {
                    invokeAllPostConstruct(component);
                    invokedCount++;
                    state.postConstructedComponents.add(component);
                    Object removed = state.initializedComponents.remove(i--);
                    assert removed == component;
                }
            }
            // If A's PostConstruct takes B and B's takes A, both stay waiting, a pass runs
            // nothing, and the check below throws naming both.
            if (invokedCount == 0) {
                break;                                                          // Can't resolve cyclic initialization
            }
        }
        Check.checkState(state.pendingComponents.isEmpty(), "Some components was not properly created : %s", new Object[]{state.pendingComponents});
        Check.checkState(state.initializedComponents.isEmpty(), "Some components was not properly initialized due to cyclic PostConstruct initialization : %s", new Object[]{state.initializedComponents});
    }

    private Object findComponent(Class type) {
        // Parent first, so an ancestor's component shadows a local one of the same class; the key
        // must match exactly, with no subtype search.
        Object result = (parent == null ? null : parent.findComponent(type));
        if (result != null) return result;
        return components.get(type);
    }
    
    private Object getOrCreate(CreationState state, Class type) {
        Object component = findComponent(type);
        if (component == null) {
            component = createComponent(state, type);
            components.put(type, component);
        }
        return component;
    }

    private Object createComponent(CreationState state, Class type) {
        // AppContext is never created here, only added; Module types are created only while the
        // map is empty, as in the fresh container ModuleSlot.createModule builds.
        Check.checkArgument(!AppContext.class.isAssignableFrom(type));
        Check.checkArgument(components.isEmpty() || !Module.class.isAssignableFrom(type));
        // A second creation attempt for one type in the same scope fails here instead of building
        // another instance.
        Check.checkState(state.createdTypes.add(type),
                              "Cyclic dependency detected : %s, use Inject annotation instead of constructor autowiring", new Object[]{type});
        Log.println("Creating component : " + type);
        Constructor[] constructors = Reflection.getConstructors(type);
        if (constructors.length > 0) {
            // Only the first constructor is used, with arguments from findComponent alone; missing
            // dependencies are passed as null and filled afterwards by injectConstructorParams.
            Constructor constructor = constructors[0];
            try {
                Object[] injectArgs = new Object[constructor.getParameters().length];
                for (int i = 0; i < constructor.getParameters().length; i++) {
                    Parameter parameter = constructor.getParameters()[i];
                    injectArgs[i] = findComponent(parameter.getType());
                }
                Object component = Reflection.newInstance(constructor, injectArgs);
                registerComponent(state, component);
                return component;
            } catch(Throwable e) {
                throw new RuntimeException("Can't create component " + type.getName(), e);
            }
        }
        throw new RuntimeException("Can't create the component " + type.getName());
    }

    private void injectConstructorParams(CreationState state, Object component) {
        Constructor[] constructors = Reflection.getConstructors(component.getClass());
        if (constructors.length > 0) {
            // Each constructor parameter's matching final field, if still null, is set through
            // getOrCreate; because this runs after instantiation, components can refer to each
            // other this way.
            for (Parameter parameter : constructors[0].getParameters()) {
                // first final field that can hold the constructor parameter
                Field field = null;
                for (Field candidate : Reflection.getAllFields(component.getClass())) {
                    if (Modifier.isFinal(candidate.getModifiers()) && candidate.getType().isAssignableFrom(parameter.getType())) {
                        field = candidate;
                        break;
                    }
                }
                try {
                    if (Reflection.isFieldValue(component, field, null)) {
                        Reflection.setFieldValue(component, field, getOrCreate(state, parameter.getType()));
                    }
                } catch (Throwable e) {
                    throw new RuntimeException("Can't initialize the field " + (field == null ? null : field.getName()) 
                                                                + " in " + component.getClass().getName() + " for type " + parameter.getType(), e);
                }
            }
        }
    }
    
    private void injectFields(CreationState state, Object component) {
        // Every Bound field is overwritten with the component of its declared type, created if
        // absent.
        for (Field field : Reflection.findFieldsWithAnnotation(component.getClass(), Bound.class)) {
            try {
                Reflection.setFieldValue(component, field, getOrCreate(state, field.getType()));
            } catch (Throwable e) {
                throw new RuntimeException("Can't inject the field " + field.getName() + " in " + component.getClass().getName(), e);
            }
        }
    }
    
    /**
     * Returns false if any annotated method has to wait, before any method in the list has run.
     */
    private boolean invokePostConstruct(CreationState state, Object component) {
        List<Method> methods = new ArrayList<>(Reflection.findMethodWithAnnotation(component.getClass(), PostConstruct.class));
        methods.addAll(Reflection.findMethodWithAnnotation(component.getClass(), Startup.class));
        for (Method method : methods) {
            for (Parameter parameter : method.getParameters()) {
                // A parameter component still waiting for its own post-construct defers this
                // component to a later pass.
                if (state.initializedComponents.contains(findComponent(parameter.getType()))) return false;
            }
        }
        for (Method method : methods) {
            try {
                if (!tryInvokeMethod(component, method, state)) return false;
            } catch (Exception e) {
                throw new IllegalStateException("Fail to post construct the component "
                                                            + component.getClass().getName(), e);
            }
        }
        return true;
    }
    
    /**
     * Arguments are found by exact parameter type; an unregistered type yields null.
     */
    private boolean tryInvokeMethod(Object component, Method method, CreationState state) throws Exception {
        Object[] args = new Object[method.getParameters().length];
        for (int i = 0; i < method.getParameters().length; i++) {
            Parameter parameter = method.getParameters()[i];
            Object initializedDependency = findComponent(parameter.getType());
            if (state.initializedComponents.contains(initializedDependency)) return false;
            args[i] = initializedDependency;
        }
        Reflection.invoke(component, method, args);
        return true;
    }
    
    private void invokeAllPostConstruct(Object component) {
        Class<?> paramType = component.getClass();
        
        // Called only after post-construct succeeded; each Subscribes method becomes a
        // subscription, ASYNC when it also carries Async, and the LinkedHashSet keeps registration
        // order.
        List<Method> subscribers = Reflection.findMethodWithAnnotation(paramType, Subscribes.class);
        
        for (Method method : subscribers) {
            final Class<? extends Event> eventType = method.getAnnotation(Subscribes.class).eventType();
            final DispatchMode mode = (method.isAnnotationPresent(Async.class) ? DispatchMode.ASYNC : DispatchMode.DEFAULT);
            
            eventListeners.computeIfAbsent(eventType, k-> new LinkedHashSet<EventSubscription>())
                    .add(new EventSubscription(paramType, method, eventType, mode));
        }
    }

    public final boolean dispatchEvent(Event event, Runnable callback) {
        // The event itself is injected when its class is Eager, Lazy or Service, and registered as
        // a component when Eager.
        injectIfAnnotated(event);
        final boolean hasCallback = event instanceof ResponseEvent;
        Check.checkArgument(!hasCallback || (callback != null));
        // Subscriptions from every registered type that is the event's class or a supertype are
        // de-duplicated and tried in turn; anyMatch stops at the first one that returns true.
        boolean result = eventListeners.keySet().stream()
                .filter(k -> k.isAssignableFrom(event.getClass()))
                .flatMap(k -> eventListeners.get(k).stream())
                .distinct()
                .collect(Collectors.toList())
                .stream().anyMatch(k -> {
            try {
                final Event e = event;
                // Maps each field's declared type to its value so subscriber parameters can
                // receive event fields; among fields sharing a type, the later one wins.
                final Map<Class, Object> fields = new HashMap<Class, Object>() {{
                    for (Field field : Reflection.getAllFields(e.getClass())) {
                        Object val = Reflection.getFieldValue(e, field);
                        put(field.getType(), val);
                    }
                }};
                fields.put(event.getClass(), event);
                switch (k.getMode()) {
                    // A failing subscriber is only logged; with a callback, the callback runs next
                    // and ends dispatch as handled.
                    case DEFAULT:
                        try {
                            Object owner = findComponent(k.getOwner());
                            invokeWithArgs(owner, k.getMethod(), fields);
                        } catch (Throwable t) {
                            Log.printStack(t);
                        }
                        if (callback != null) {
                            runSafely(callback);
                            return true;
                        }
                        break;
                    case ASYNC:
                        // Runs on the AppContext's second worker; the callback runs in finally,
                        // even if the subscriber threw.
                        getComponent(AppContext.class).getWorker2().queue(new Task(task -> {
                            try {
                                Object owner = findComponent(k.getOwner());
                                invokeWithArgs(owner, k.getMethod(), fields);
                            } finally {
                                if (callback != null) runSafely(callback);
                            }
                            return true;
                        }));
                        // Only a ResponseEvent ends dispatch here; otherwise the remaining
                        // subscribers are still tried.
                        if (hasCallback) return true;
                        break;
                }
            } catch (Throwable e) {
                // Failures, including a callback failure wrapped by runSafely, are logged and
                // count as not handled.
                Log.printStack(e);
            }
            return false;
        });
        return result;
    }

    private void runSafely(Runnable callback) {
        try {
            callback.run();
        }
        catch(Throwable e) {
            throw new RuntimeException("Error during notifying event producer", e);
        }
    }

    private void invokeWithArgs(Object owner, Method method, Map<Class, Object> fields) throws Exception {
        Object[] args = new Object[method.getParameters().length];
        for (int i = 0; i < method.getParameters().length; i++) {
            Parameter parameter = method.getParameters()[i];
            Class<?> type = parameter.getType();
            // Each parameter takes, in order, the value keyed by its exact type, then the first
            // entry whose key is a subtype (HashMap order decides among several), then a container
            // component; a parameter declared as Event can thus receive the event through its
            // class key.
            if (!fields.containsKey(type)) {
                boolean found = false;
                for (Map.Entry<Class, Object> entry : fields.entrySet()) {
                    if (type.isAssignableFrom(entry.getKey())) {
                        args[i] = entry.getValue();
                        found = true;
                        break;
                    }
                }
                if (!found) args[i] = findComponent(type);
            } else {
                args[i] = fields.get(type);
            }
        }
        Reflection.invoke(owner, method, args);
    }
    
    static final class CreationState {
        final Set<Class> createdTypes = new HashSet<>();
        final List<Object> pendingComponents = new ArrayList<>();
        /**
         * Wired but not post-constructed; any post-construct method taking one of these as a
         * parameter must wait.
         */
        final List<Object> initializedComponents = new ArrayList<>();
        final List<Object> postConstructedComponents = new ArrayList<>();
    }
    
    private final DependencyContainer parent;
    private final Map<Class, Object>                    components = new HashMap<>();
    /**
     * Filled as components finish post-construct; read by dispatchEvent.
     */
    private final Map<Class,Set<EventSubscription>> eventListeners = new HashMap<>();
    private final Map<Class, Boolean>                    lazyFlags = new ConcurrentHashMap<>();
    private final Map<Class, Boolean>                   eagerFlags = new ConcurrentHashMap<>();

    public DependencyContainer(DependencyContainer parent) {
        this.parent = parent;
    }
}
