/*
 * Keeps a root container holding the application and a stack of active module slots, each module
 * getting a child container of the root. Events are queued by postEvent and drained one at a time:
 * each goes first to the root container, then to the top module only if the root did not handle
 * it. Components added or injected through the manager go to the top module's container, and each
 * such call drains events queued meanwhile.
 */
package app;

import com.ixledex.io.log.Check;
import com.ixledex.util.Array;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

public final class ModuleManager {
    private final DependencyContainer rootContext;

    private final Map<Class<? extends Module>, ModuleSlot> moduleMap = new HashMap<>();
    private final Array<ModuleSlot> moduleStack = new Array<>();

    public ModuleManager(AppContext application) {
        rootContext = new DependencyContainer(null);
        rootContext.addComponent(application);
        // Drains events posted while the application was being wired, since postEvent only queues
        // inside a creation scope.
        drainEvents();
    }

    /**
     * For a root that is not an AppContext (001's SceneApp): the root container holds it the same
     * way.
     */
    public ModuleManager(Object application) {
        rootContext = new DependencyContainer(null);
        rootContext.addComponent(application);
        drainEvents();
    }

    public final void addToCurrentModule(Object component) {
        peekModule().getContext().injectAndRegister(component);
        drainEvents();
    }
    public final void injectIntoCurrentModule(Object target) {
        peekModule().getContext().injectIfAnnotated(target);
        drainEvents();
    }

    public final Set<Class<? extends Module>> getModuleTypes() { return moduleMap.keySet(); }
    
    public final void registerModule(Class<? extends Module> moduleClass) {
        // Registering the same module class twice fails.
        Check.checkState(!moduleMap.containsKey(moduleClass));
        this.moduleMap.put(moduleClass, new ModuleSlot(moduleClass, rootContext));
    }
    
    public final <T extends Module> T enterModule(Class<T> moduleClass) {
        Check.checkArgument(moduleMap.get(moduleClass) != null, "Module missing : ", new Object[]{moduleClass.getName()});
        ModuleSlot current = moduleMap.get(moduleClass);
        // Pushed before the module is created; entering a module whose slot is still active fails
        // in ModuleSlot.createModule.
        this.moduleStack.push(current);
        return (T) current.createModule();
    }
    
    public final void exitModule() {
        ModuleSlot removed = this.moduleStack.pop();
        // Dropping the slot's container lets a later enterModule build a fresh one.
        removed.reset();
    }

    public final <T extends Module> T getCurrentModule() {
        ModuleSlot current = peekModule();
        if (current == null) return null;
        return (T) current.getModule();
    }
    public final <T extends Module> T getParentModule() {
        // The entry just below the top of the stack.
        ModuleSlot parent = moduleStack.size() < 2 ? null : moduleStack.get(moduleStack.size() - 2);
        if (parent == null) return null;
        return (T) parent.getModule();
    }
    private ModuleSlot peekModule() {
        if (moduleStack.isEmpty())
            return null;
        ModuleSlot current = this.moduleStack.peek();
        return current;
    }

    private final Queue<PendingEvent> pendingEvents = new LinkedList<>();
    private volatile PendingEvent currentEvent;

    @lombok.AllArgsConstructor
    private static final class PendingEvent {
        private final Event event;
        private final Runnable callback;
    }

    public final synchronized void postEvent(Event event, Runnable callback) {
        pendingEvents.offer(new PendingEvent(event, callback));
        
        // Inside a creation scope on this thread the event only waits in the queue; a later drain,
        // such as the one after addToCurrentModule, sends it.
        if (!DependencyContainer.isInScope()) {
            drainEvents();
        }
    }

    private synchronized void drainEvents() {
        // Guards re-entry: an event posted by a subscriber during dispatch is queued and picked up
        // by the running loop rather than dispatched recursively.
        if (currentEvent != null)
            return;

        try {
            while ((currentEvent = pendingEvents.poll()) != null) {
                final Event event = currentEvent.event;
                final Runnable callback = currentEvent.callback;

                boolean processed = rootContext.dispatchEvent(event, callback);
                if (!processed && !moduleStack.isEmpty()) {
                    processed |= moduleStack.peek().dispatchEvent(event, callback);
                }
                // An unhandled ResponseEvent still has its callback run here, so the producer is
                // notified even without subscribers.
                if (!processed && (event instanceof ResponseEvent)) {
                    try {
                        callback.run();
                    } catch(Throwable e) {
                        throw new RuntimeException("Error during notifying event producer", e);
                    }
                }

                currentEvent = null;
            }
        } finally {
            // Clears the guard if dispatch threw, so later drains are not blocked.
            currentEvent = null;
        }
    }
}
