package app;

/**
 * Enumeration for module state.
 */
public enum ModuleState {
    /**
     * Two states, with no transition rules here.
     */
    ACTIVE,
    INACTIVE
}
