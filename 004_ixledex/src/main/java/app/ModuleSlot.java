/*
 * Ties one module class to its own child container of the root, which exists only while the module
 * is active: createModule builds the container and the module, getModule and dispatchEvent use it,
 * and reset discards it.
 */
package app;

import com.ixledex.io.log.Check;

final class ModuleSlot {
    @lombok.Getter(lombok.AccessLevel.PRIVATE)
    private final Class<? extends Module> moduleType;
    private final DependencyContainer parentContext;
    @lombok.Getter(lombok.AccessLevel.PACKAGE)
    private DependencyContainer context;

    public final void reset() {
        this.context = null;
    }

    public final synchronized Module createModule()  {
        Check.checkState(context == null);
        context = new DependencyContainer(parentContext);
        // The container is still empty here, which createComponent requires for Module types.
        return context.getComponent(moduleType);
    }

    public final boolean dispatchEvent(Event event, Runnable callback) {
        if (context == null) return false;
        return context.dispatchEvent(event, callback);
    }

    public final <T extends Module> Module getModule() {
        Check.checkState(context != null);
        return context.getComponent(moduleType);
    }

    ModuleSlot(Class<? extends Module> moduleType, DependencyContainer parentContext) {
        this.moduleType = moduleType;
        this.parentContext = parentContext;
    }
}
